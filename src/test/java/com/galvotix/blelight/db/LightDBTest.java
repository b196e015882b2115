package com.galvotix.blelight.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvotix.blelight.entity.LightEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LightDBTest {
    private static final String MAC = "11:22:33:44:55:66";
    private static final String MAGIC_MAC = "AA:BB:CC:DD:EE:FF";

    private Context context;
    private LightDB lightDB;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        lightDB = new LightDB(context);
    }

    @After
    public void tearDown() {
        lightDB.close();
    }

    @Test
    public void emptyTableGivesEmptyListsAndNoType() {
        assertTrue(lightDB.selectAllLight().isEmpty());
        assertTrue(lightDB.selectSceneMacs().isEmpty());
        assertEquals(0, lightDB.selectMaxRecognize());
        assertNull(lightDB.selectLight(MAC));
    }

    @Test
    public void scannedLightReadsBackWithDefaults() {
        lightDB.insertLight(MAC, "Light", true, 2, 2);

        LightEntity light = lightDB.selectLight(MAC);
        assertEquals(2, light.type);
        assertEquals(2, light.sideLight);
        assertEquals("Light", light.getName());
        assertEquals(0, Integer.parseInt(light.getPassword()));
        assertEquals(0, Integer.parseInt(lightDB.selectPassword(MAC)));
        assertTrue(light.isApplyScene());
        assertTrue(light.isHYLight());
        assertEquals(2, lightDB.getSideCount(MAC));
        assertEquals(Collections.singletonList(MAC), lightDB.selectSceneMacs());
        assertEquals(1, lightDB.selectAllLight().size());
    }

    @Test
    public void storedStateFollowsUpdates() {
        lightDB.insertLight(MAC, "Light", false, 4, 0);
        lightDB.updateturnOn(MAC, (byte) 1);
        lightDB.updateColokState(MAC, 0x05);
        lightDB.updatePassword(MAC, String.format("%06d", 1234));
        lightDB.updateApplyScene(MAC, false);

        assertTrue(lightDB.selectTurnOn(MAC));
        assertEquals(0x05, lightDB.getClockState(MAC));
        assertEquals(1234, Integer.parseInt(lightDB.selectPassword(MAC)));
        assertTrue(lightDB.selectSceneMacs().isEmpty());
    }

    @Test
    public void magicChecksAgree() {
        lightDB.insertLight(MAC, "Light", true, 2, 0);
        assertFalse(LightDB.isHasMagicLight(context));

        lightDB.insertLight(MAGIC_MAC, "Light", false, 7, 0);
        assertTrue(LightDB.isHasMagicLight(context));
        assertTrue(LightDB.isMagicLight(context, MAGIC_MAC));
        assertEquals(7, lightDB.getRecognize(MAGIC_MAC));
        assertFalse(LightDB.isMagicLight(context, MAC));
        assertFalse(LightDB.isMagicLight(context, "00:00:00:00:00:00"));
        assertEquals(7, lightDB.selectMaxRecognize());
        assertEquals(Arrays.asList(MAC, MAGIC_MAC), lightDB.selectSceneMacs());
    }

    @Test
    public void deleteLightRemovesItsGroupLinks() {
        lightDB.insertLight(MAC, "Light", true, 2, 0);
        lightDB.insertLight(MAGIC_MAC, "Light", true, 2, 0);
        GroupDB groupDB = new GroupDB(context);
        groupDB.insertGroup("Kitchen");
        groupDB.insertLightInGroup("Kitchen", MAC);
        groupDB.insertLightInGroup("Kitchen", MAGIC_MAC);

        lightDB.deleteLight(MAC);

        assertNull(lightDB.selectLight(MAC));
        assertEquals(Collections.singletonList(MAGIC_MAC), groupDB.selectLightMacInGroup("Kitchen"));
        groupDB.close();
    }
}
