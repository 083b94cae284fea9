package com.telsatix.mobicore.mobiconfig;

/**
 * This class provides functions to handle and modify a data image with configurable values.
 * It can be extended to support further strings for configuration in the image.
 */

public class ConfigImageProcessor extends ImageProcessor
{
    protected long m_configVersion;
    protected long cr_configVersion;
    protected ConfigAreaTypes m_cfgAreaType;
    protected ConfigAreaTypes cr_cfgAreaType;

    public ConfigImageProcessor(final Image image, final String configFilename) {
        super(image, configFilename);
        this.m_configVersion = 0L;
        this.cr_configVersion = 0L;
        this.m_cfgAreaType = ConfigAreaTypes.INVALID;
        this.cr_cfgAreaType = ConfigAreaTypes.INVALID;
        final byte[] CONFIG_BEGIN_MARKER = { 36, 67, 70, 71, 83, 84, 36, 0 };
        final byte[] CONFIG_END_MARKER = { 36, 67, 70, 71, 69, 78, 36, 0 };
        
        //for crkey
        final byte[] CR_CONFIG_BEGIN_MARKER = { 36, 67, 70, 71, 67, 82, 83, 0 };
        final byte[] CR_CONFIG_END_MARKER = { 36, 67, 70, 71, 67, 82, 69, 0 };
        // Each result is the offset just past the begin marker, or negative if the area is missing
        // or ambiguous.
        int configOfs = this.checkMarkers(CONFIG_BEGIN_MARKER, CONFIG_END_MARKER);
        int crConfigOfs = this.checkMarkers(CR_CONFIG_BEGIN_MARKER, CR_CONFIG_END_MARKER);
        
        // Either area alone is enough to continue; the type checks below decide which combinations
        // are accepted.
        if (configOfs < 0 && crConfigOfs < 0) {
            this.fatal("Config markers not found");
        }
        
        this.m_cfgAreaType = ConfigAreaTypes.INVALID;
        for (final ConfigAreaTypes t : ConfigAreaTypes.values()) {
            if (t != ConfigAreaTypes.INVALID) {
                // A tag counts only right at the area start, not further on in the image. With a
                // negative start offset, matchMarker gives -1, so a missing area never matches a type.
                final int ofsType = (image.matchMarker(configOfs, t.typeText) == configOfs) ? configOfs : -1;
                final int crOfsType = (image.matchMarker(crConfigOfs, t.typeText) == crConfigOfs) ? crConfigOfs : -1;
                
                if (ofsType != -1 && crOfsType == -1) {
                    this.m_cfgAreaType = t;
                    configOfs += t.typeText.length;
                } 
                
                if (crOfsType != -1) {
                    this.cr_cfgAreaType = t;
                    crConfigOfs += t.typeText.length;
                    // Only the first type found in the crkey area is used.
                    break;
                }
            }
        }
        if (this.m_cfgAreaType == ConfigAreaTypes.INVALID) {
            this.fatal("No valid configuration type found in image");
        }
        // A MOBICORE area is accepted only together with a CRKEY area.
        if ((this.m_cfgAreaType == ConfigAreaTypes.MOBICORE) && (this.cr_cfgAreaType != ConfigAreaTypes.CRKEY)) {
            this.fatal("No valid configuration type found in image");
        }

        if (cr_cfgAreaType != ConfigAreaTypes.INVALID) {
            // The version follows the type tag as a 32-bit little-endian value, masked to stay
            // unsigned. Example: stored 0xFFFFFFFF gives 4294967295, not -1.
            this.cr_configVersion = (image.getInt(crConfigOfs) & 0xFFFFFFFFL);
        }
        this.m_configVersion = (image.getInt(configOfs) & 0xFFFFFFFFL);
    }
    
    public ConfigAreaTypes getConfigAreaType() {
        return this.m_cfgAreaType;
    }

    /**
     * Get the crkey area type of the image file.
     *
     * @return the crkey area type of the image file
     */
    public ConfigAreaTypes getConfigCrAreaType() {
        return this.cr_cfgAreaType;
    }

    // Get version of the config area
    public long getConfigVersion() {
        return this.m_configVersion;
    }
    
    // Get version of the crkey config area
    public long getCrConfigVersion() {
        return this.cr_configVersion;
    }
}
