/*
 * Checks ConnectDB.insertMac's result codes against its cap of four stored MACs, and that deleting
 * a MAC frees a slot. A database is opened before each test and closed after it.
 */
package com.galvotix.blelight.db;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectDBTest {
    private ConnectDB connectDB;

    @Before
    public void setUp() {
        connectDB = new ConnectDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        connectDB.close();
    }

    @Test
    public void keepsAtMostFourMacs() {
        for (int i = 1; i <= 3; i++) {
            assertEquals(ConnectDB.RESULT_SUCCESS, connectDB.insertMac("00:00:00:00:00:0" + i));
        }
        // While below the cap, a MAC that is already stored is refused as already existing.
        assertEquals(ConnectDB.RESULT_ALREADY_EXIST, connectDB.insertMac("00:00:00:00:00:01"));
        assertEquals(ConnectDB.RESULT_SUCCESS, connectDB.insertMac("00:00:00:00:00:04"));

        assertEquals(ConnectDB.RESULT_FULL, connectDB.insertMac("00:00:00:00:00:05"));
        // The cap is checked first, so a stored mac is reported as full too.
        assertEquals(ConnectDB.RESULT_FULL, connectDB.insertMac("00:00:00:00:00:01"));
        assertEquals(4, connectDB.selectAllMac().size());

        // Freeing one of the four slots lets the next insert succeed. The list keeps the older
        // MACs in insertion order, with the new one last.
        connectDB.deleteMac("00:00:00:00:00:02");
        assertEquals(ConnectDB.RESULT_SUCCESS, connectDB.insertMac("00:00:00:00:00:05"));
        assertEquals(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:03", "00:00:00:00:00:04",
                "00:00:00:00:00:05"), connectDB.selectAllMac());
    }
}
