/*
 * Position and length of one configurable field in the image, plus how to format it.
 */
package com.telsatix.mobicore.mobiconfig;

class ConfigItem
{
    public int ofs;
    public int len;
    public ConfigItemInfo cii;

    public ConfigItem(final int ofs, final int len, final ConfigItemInfo cii) {
        this.ofs = ofs;
        this.len = len;
        this.cii = cii;
    }
}
