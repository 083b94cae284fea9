package com.telsatix.mobicore.mobiconvert.util;

import java.io.IOException;

/**
 * Base of the key classes: keeps the name of the key file, which load() reads.
 */
public abstract class McKey {

    private String mKeyName;

    public McKey(String pKeyName) {
        mKeyName = pKeyName;
    }

    public String getKeyname() {
        return mKeyName;
    }

    public abstract void load() throws IOException;

    /**
     * Gives the 4 bytes of the value, most significant first. Example: 0x12345678 gives
     * {0x12, 0x34, 0x56, 0x78}, so callers pass Integer.reverseBytes(v) for little endian.
     */
    public static byte[] intToByteArray(int pValue) {
        return new byte[] { (byte)(pValue >>> 24), (byte)(pValue >>> 16), (byte)(pValue >>> 8), (byte)pValue };
    }
}
