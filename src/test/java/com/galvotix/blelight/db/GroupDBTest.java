package com.galvotix.blelight.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.galvotix.blelight.entity.GroupEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupDBTest {
    private static final String KEY = "com.tuner168.ble_light.entity.GroupEntity";
    private static final List<String> MACS = Arrays.asList("11:22:33:44:55:66", "AA:BB:CC:DD:EE:FF");

    private GroupDB groupDB;

    @Before
    public void setUp() {
        groupDB = new GroupDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        groupDB.close();
    }

    private void addGroup(String name) {
        assertTrue(groupDB.insertGroup(name));
        for (String mac : MACS) {
            groupDB.insertLightInGroup(name, mac);
        }
    }

    @Test
    public void emptyTablesGiveEmptyLists() {
        assertTrue(groupDB.selectAllGroups().isEmpty());
        assertTrue(groupDB.selectLightMacInGroup("Kitchen").isEmpty());
        assertNull(groupDB.selectGroupByName("Kitchen"));
    }

    @Test
    public void takenNameIsRefused() {
        addGroup("Kitchen");
        assertTrue(groupDB.insertGroup("Hall"));

        assertFalse(groupDB.insertGroup("Kitchen"));
        assertFalse(groupDB.updateGroupName("Hall", "Kitchen"));
        assertEquals(Arrays.asList("Kitchen", "Hall"), groupDB.selectAllGroups());
        assertEquals(MACS, groupDB.selectLightMacInGroup("Kitchen"));
    }

    @Test
    public void renamedGroupKeepsItsLightsAndId() {
        addGroup("Kitchen");
        int id = groupDB.selectGroupByName("Kitchen").getId();

        assertTrue(groupDB.updateGroupName("Kitchen", "Dining"));

        assertNull(groupDB.selectGroupByName("Kitchen"));
        assertEquals(id, groupDB.selectGroupByName("Dining").getId());
        assertEquals(MACS, groupDB.selectLightMacInGroup("Dining"));
        assertTrue(groupDB.selectLightMacInGroup("Kitchen").isEmpty());
    }

    @Test
    public void deleteGroupRemovesItsLinks() {
        addGroup("Kitchen");
        groupDB.deleteLightInGroup("Kitchen", MACS.get(0));
        assertEquals(MACS.subList(1, 2), groupDB.selectLightMacInGroup("Kitchen"));

        groupDB.deleteGroup("Kitchen");

        assertTrue(groupDB.selectAllGroupsByEntity().isEmpty());
        assertTrue(groupDB.selectLightMacInGroup("Kitchen").isEmpty());
        assertTrue(groupDB.insertGroup("Kitchen"));
    }

    @Test
    public void groupCrossesToTheControlScreenWithItsLights() {
        addGroup("Kitchen");
        groupDB.updateIcon("Kitchen", "/icons/kitchen.png");
        GroupEntity group = groupDB.selectAllGroupsByEntity().get(0);
        group.setChildren(groupDB.selectLightMacInGroup(group.getName()));

        Intent intent = new Intent().putExtra(KEY, group);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        received.setExtrasClassLoader(GroupEntity.class.getClassLoader());
        GroupEntity copy = received.getParcelableExtra(KEY);

        assertEquals(group.getId(), copy.getId());
        assertEquals("Kitchen", copy.getName());
        assertEquals("/icons/kitchen.png", copy.getIcon());
        assertEquals(MACS, copy.getChildren());
    }
}
