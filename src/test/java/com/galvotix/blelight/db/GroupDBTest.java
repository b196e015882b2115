/*
 * Stores a group with an icon path and two light MACs and reads it back through GroupDB. It then
 * passes the group through a Parcel, as one screen hands it to the next, and checks that id, name,
 * icon and children all survive.
 */
package com.galvotix.blelight.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /**
     * Only insertGroup's result is asserted here; the light inserts are checked only through the
     * children compared at the end.
     */
    private void addGroup(String name) {
        assertTrue(groupDB.insertGroup(name));
        for (String mac : MACS) {
            groupDB.insertLightInGroup(name, mac);
        }
    }

    @Test
    public void groupCrossesToTheControlScreenWithItsLights() {
        addGroup("Kitchen");
        groupDB.updateIcon("Kitchen", "/icons/kitchen.png");
        // get(0) is the Kitchen group because it is the only group this test adds.
        GroupEntity group = groupDB.selectAllGroupsByEntity().get(0);
        group.setChildren(groupDB.selectLightMacInGroup(group.getName()));

        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, createFromParcel would read from the end of what was
        // written.
        parcel.setDataPosition(0);
        GroupEntity copy = GroupEntity.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(group.getId(), copy.getId());
        assertEquals("Kitchen", copy.getName());
        assertEquals("/icons/kitchen.png", copy.getIcon());
        // Children come back in the order their MACs were inserted.
        assertEquals(MACS, copy.getChildren());
    }
}
