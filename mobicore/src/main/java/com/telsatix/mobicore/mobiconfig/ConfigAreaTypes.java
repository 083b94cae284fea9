/*
 * Configuration area kinds, each tied to an eight-byte tag. INVALID has no tag (null).
 */
package com.telsatix.mobicore.mobiconfig;

public enum ConfigAreaTypes
{
    INVALID(null),
    MOBICORE(new byte[] { 77, 67, 0, 0, 0, 0, 0, 0 }),
    TLCM(new byte[] { 84, 76, 67, 77, 0, 0, 0, 0 }),
    CRKEY(new byte[] { 67, 82, 75, 69, 89, 0, 0, 0 });
    public final byte[] typeText;

    private ConfigAreaTypes(final byte[] typeText) {
        this.typeText = typeText;
    }
}
