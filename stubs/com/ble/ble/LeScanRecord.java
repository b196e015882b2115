package com.ble.ble;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the com.ble BLE SDK's LeScanRecord: the local name and the first manufacturer
 * data parsed from raw advertisement bytes (advertisement plus scan response).
 */
public class LeScanRecord {
    private static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final String mLocalName;
    private final byte[] mFirstManufacturerSpecificData;

    private LeScanRecord(String localName, byte[] firstManufacturerSpecificData) {
        mLocalName = localName;
        mFirstManufacturerSpecificData = firstManufacturerSpecificData;
    }

    /**
     * Walks the AD structures [length][type][length - 1 bytes], stopping at a zero length or a
     * truncated structure. Returns null for null or empty input.
     */
    public static LeScanRecord parseFromBytes(byte[] raw) {
        if (raw == null || raw.length == 0) return null;
        String completeName = null;
        String shortName = null;
        byte[] manufacturerData = null;
        int pos = 0;
        while (pos < raw.length) {
            int length = raw[pos] & 0xff;
            if (length == 0 || pos + 1 + length > raw.length) break;
            int type = raw[pos + 1] & 0xff;
            int start = pos + 2;
            int end = pos + 1 + length;
            switch (type) {
                case TYPE_COMPLETE_LOCAL_NAME:
                    if (completeName == null) {
                        completeName = new String(raw, start, end - start, StandardCharsets.UTF_8);
                    }
                    break;
                case TYPE_SHORT_LOCAL_NAME:
                    if (shortName == null) {
                        shortName = new String(raw, start, end - start, StandardCharsets.UTF_8);
                    }
                    break;
                case TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // The whole payload, company-ID bytes included.
                    if (manufacturerData == null) {
                        manufacturerData = Arrays.copyOfRange(raw, start, end);
                    }
                    break;
                default:
                    break;
            }
            pos = end;
        }
        return new LeScanRecord(completeName != null ? completeName : shortName, manufacturerData);
    }

    /** The complete local name (AD type 0x09), else the short one (0x08), else null. */
    public String getLocalName() {
        return mLocalName;
    }

    /** The payload of the first 0xFF AD structure in packet order, or null. */
    public byte[] getFirstManufacturerSpecificData() {
        return mFirstManufacturerSpecificData;
    }
}
