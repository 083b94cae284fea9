/*
 * Parses a MobiCore image that holds two marked configuration areas, a main one and a CR one, each
 * starting with a type tag followed by a 32-bit version. The constructor locates both areas and
 * requires the main tag MOBICORE and the CR tag CRKEY. It rejects versions newer than it knows. It
 * then registers named items at fixed offsets: the vendor key hash after the main version, the
 * version-area fields, and the endorsement modulus and exponent after the CR version. MobiConfig
 * reads and replaces these items by name and uses the two dump methods to print them.
 */
package com.telsatix.mobicore.mobiconfig;

public class MobiCoreImageProcessor extends ImageProcessor {

    /**
     * Both versions are held as unsigned 32-bit values in a long.
     */
    protected long m_configVersion = 0;
    protected long cr_configVersion = 0;
    protected ConfigAreaTypes m_cfgAreaType = ConfigAreaTypes.INVALID;
    protected ConfigAreaTypes cr_cfgAreaType = ConfigAreaTypes.INVALID;

    private static final int CONFIG_VERSION = 2;

    public static final String CI_PUK_VENDOR_TLT_SIG_HASH = "Puk.Vendor.TltSig Hash";

    private static final  int CR_CONFIG_VERSION = 1;

    public static final String CI_ENDORSEMENT_MODULUS = "Endorsement.Mod";
    public static final String CI_ENDORSEMENT_EXPONENT = "Endorsement.Exp";

    public MobiCoreImageProcessor(Image image, String configFilename) {
        super(image, configFilename);
        /* First look for the config area markers. */
        byte[] CONFIG_BEGIN_MARKER = {'$', 'C', 'F', 'G', 'S', 'T', '$', 0};
        // Each marker is seven characters followed by a zero byte.
        byte[] CONFIG_END_MARKER = {'$', 'C', 'F', 'G', 'E', 'N', '$', 0};
        byte[] VERSION_BEGIN_MARKER = {'$', 'V', 'E', 'R', 'S', 'T', '$', 0};
        byte[] VERSION_END_MARKER = {'$', 'V', 'E', 'R', 'E', 'N', '$', 0};
        byte[] CR_CONFIG_BEGIN_MARKER = {'$', 'C', 'F', 'G', 'C', 'R', 'S', 0};
        byte[] CR_CONFIG_END_MARKER = {'$', 'C', 'F', 'G', 'C', 'R', 'E', 0};

        // The offset checkMarkers returns is used as the start of each area, where the type tag
        // must sit.
        int configOfs = checkMarkers(CONFIG_BEGIN_MARKER, CONFIG_END_MARKER);
        int crConfigOfs = checkMarkers(CR_CONFIG_BEGIN_MARKER, CR_CONFIG_END_MARKER);

        /* Next look for the configuration type marker (e.g. 'MOBICORE') */
        for (ConfigAreaTypes areaType: ConfigAreaTypes.values()) {
            // Each type is probed in both areas. The main type is set only when it matches the
            // main area but not the CR area. The loop stops at the first CR match, so types listed
            // after that one are never tried for the main area. A type matches only right at the
            // area start.
            if (areaType != ConfigAreaTypes.INVALID) {
                int ofsType = (image.matchMarker(configOfs, areaType.typeText) == configOfs) ? configOfs : -1;
                int crOfsType = (image.matchMarker(crConfigOfs, areaType.typeText) == crConfigOfs) ? crConfigOfs : -1;

                if(ofsType != -1 && crOfsType == -1) {
                    m_cfgAreaType = areaType;
                    // Advancing past the tag puts the offset on the version word.
                    configOfs += (areaType.typeText.length);
                }

                if(crOfsType != -1) {
                    cr_cfgAreaType = areaType;
                    crConfigOfs += areaType.typeText.length;
                    break;
                }
                    } // if
                } // for

        if (m_cfgAreaType != ConfigAreaTypes.MOBICORE)
            fatal("No valid MOBICORE configuration type found in image");

        /* Next is the revision version. */
        m_configVersion = image.getInt(configOfs) & 0xFFFFFFFFL;
        configOfs += 4;

        // Because of the mask, a stored 0xFFFFFFFF reads as 4294967295 and is rejected rather than
        // passing as -1. Only versions 0 to 2 pass.
        if (m_configVersion > CONFIG_VERSION)
            fatal("Config version is not supported");

        if(cr_cfgAreaType != ConfigAreaTypes.CRKEY)
            fatal("No valid CR configuration type found in image");

        cr_configVersion = image.getInt(crConfigOfs) & 0xFFFFFFFFL;
        crConfigOfs += 4;

        // The CR area accepts only versions 0 and 1.
        if(cr_configVersion > CR_CONFIG_VERSION)
            fatal("Config version is not supported for type CR");

        /* Look for the version area markers. */
        int versionOfs = checkMarkers(VERSION_BEGIN_MARKER, VERSION_END_MARKER);
        /* Register configuration items. */
        registerConfigItem(CI_PUK_VENDOR_TLT_SIG_HASH, new ConfigItem(configOfs, 32, ConfigItemInfo.CII_UNSTRUCTURED));
        // Version area layout: a 64-byte product id, then eight 4-byte version words at +64
        // through +92, ending at +96.
        registerConfigItem("ProductId", new ConfigItem(versionOfs, 64, ConfigItemInfo.CII_STRING));
        registerConfigItem("Mci", new ConfigItem(versionOfs+64, 4, ConfigItemInfo.CII_VERSION));
        registerConfigItem("So", new ConfigItem(versionOfs+68, 4, ConfigItemInfo.CII_VERSION));
        registerConfigItem("Mclf", new ConfigItem(versionOfs+72, 4, ConfigItemInfo.CII_VERSION));
        registerConfigItem("Container", new ConfigItem(versionOfs+76, 4, ConfigItemInfo.CII_VERSION));
        registerConfigItem("McConfig", new ConfigItem(versionOfs+80, 4, ConfigItemInfo.CII_VERSION));
        registerConfigItem("TlApi", new ConfigItem(versionOfs+84, 4, ConfigItemInfo.CII_VERSION));
        registerConfigItem("DrApi", new ConfigItem(versionOfs+88, 4, ConfigItemInfo.CII_VERSION));
        registerConfigItem("TlCm", new ConfigItem(versionOfs+92, 4, ConfigItemInfo.CII_VERSION));

        // Only present from config version 2 on.
        if (m_configVersion >= 2) {
	        // Version 2 extends the layout by 12 bytes: two 16-bit fields at +96 and +98, and two
	        // 32-bit fields at +100 and +104.
	        registerConfigItem("Product Line", new ConfigItem(versionOfs+96, 2, ConfigItemInfo.CII_UINT16));
	        registerConfigItem("Major Version", new ConfigItem(versionOfs+98, 2, ConfigItemInfo.CII_UINT16));
	        registerConfigItem("Minor Version", new ConfigItem(versionOfs+100, 4, ConfigItemInfo.CII_UINT32));
	        registerConfigItem("Build ID", new ConfigItem(versionOfs+104, 4, ConfigItemInfo.CII_UINT32));
        }

        // The 3-byte exponent sits directly after the 256-byte modulus, so the CR items span 259
        // bytes from the end of the CR version word.
        registerConfigItem(CI_ENDORSEMENT_MODULUS, new ConfigItem(crConfigOfs, 256, ConfigItemInfo.CII_UNSTRUCTURED));
        registerConfigItem(CI_ENDORSEMENT_EXPONENT, new ConfigItem(crConfigOfs+256, 3, ConfigItemInfo.CII_UNSTRUCTURED));
    }

    /**
     * Returns the version read from the image, not the highest supported one.
     */
    public long getConfigVersion() {
        return m_configVersion;
    }

    @Override
    public void dumpConfigInfo() {
        System.out.println("Image type:" + m_cfgAreaType);
        System.out.println("Config area version:" + m_configVersion);
        printConfigValue(CI_PUK_VENDOR_TLT_SIG_HASH);
    }

    @Override
    public void dumpEndorsementInfo() {
        System.out.println("Image type: " + cr_cfgAreaType);
        System.out.println("Config area version: " + cr_configVersion);
        printConfigValue(CI_ENDORSEMENT_MODULUS);
        printConfigValue(CI_ENDORSEMENT_EXPONENT);
    }
}
