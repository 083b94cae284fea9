/*
 * Parses a TLCM image whose single marked configuration area starts with a type tag and a 32-bit
 * version, and registers the Puk.Kph.Request KID and key modulus that follow. The constructor
 * fails unless the first matching tag is TLCM and the version equals exactly 1. MobiConfig then
 * replaces the two items by name or prints them.
 */
package com.telsatix.mobicore.mobiconfig;

import java.math.BigInteger;

class TlCmImageProcessor extends ImageProcessor {

	 protected long m_configVersion = 0;
	 protected ConfigAreaTypes m_cfgAreaType = ConfigAreaTypes.INVALID;
	 
	 private static final int CONFIG_VERSION = 1;

	 public static final String CI_PUK_KPH_REQUEST_KID = "Puk.Kph.Request KID";
	 public static final String CI_PUK_KPH_REQUEST = "Puk.Kph.Request";
	    
	   
	public TlCmImageProcessor(Image image, String configFilename) { 

		super(image, configFilename);
		/* First look for the config area markers. */
		byte[] CONFIG_BEGIN_MARKER = {'$', 'C', 'F', 'G', 'S', 'T', '$', 0};
		byte[] CONFIG_END_MARKER = {'$', 'C', 'F', 'G', 'E', 'N', '$', 0};

		int configOfs = checkMarkers(CONFIG_BEGIN_MARKER, CONFIG_END_MARKER);

		/* Next look for the configuration type marker (e.g. 'TLCM') */
		m_cfgAreaType = ConfigAreaTypes.INVALID;
		// The first type whose tag sits exactly at the area start wins; unlike the MobiCore
		// parser, there is no second area to check.
		for (ConfigAreaTypes areaType: ConfigAreaTypes.values()) {
			if (areaType != ConfigAreaTypes.INVALID) {
		   		int ofsType = (image.matchMarker(configOfs, areaType.typeText) == configOfs) ? configOfs : -1;
	    		if ( ofsType != -1 ) {
	        		m_cfgAreaType = areaType;
	        		configOfs += (areaType.typeText.length);
	        		break;
	    		} // if
			} // if
		} // for
		
		if ( m_cfgAreaType != ConfigAreaTypes.TLCM)
	    	fatal("No valid configuration type found in image");
	        
		/* Next is the revision version. */
		m_configVersion = image.getInt(configOfs) & 0xFFFFFFFFL;
		configOfs += 4;

		// Only an exact match with CONFIG_VERSION is accepted, so older versions fail too.
		if ( m_configVersion != getConfigVersion() )
	    	fatal("Config version is not supported");

		/* Register configuration items. */
		registerConfigItem(CI_PUK_KPH_REQUEST_KID, new ConfigItem(configOfs, 4, ConfigItemInfo.CII_UINT32));
		registerConfigItem(CI_PUK_KPH_REQUEST, new ConfigItem(configOfs+4, 256, ConfigItemInfo.CII_UNSTRUCTURED));
	}

	@Override
	public void dumpConfigInfo() {
		System.out.println("Image type:" + m_cfgAreaType);
		System.out.println("Config area version:" + m_configVersion);
		printConfigValue(CI_PUK_KPH_REQUEST_KID);
		printConfigValue(CI_PUK_KPH_REQUEST);
	}
	
	protected int getConfigVersion() {
		return CONFIG_VERSION;
	}
	
	/**
	 * MobiConfig rejects a Puk.Kph.Request key whose exponent differs from this value.
	 */
	public static final BigInteger PUK_KPH_REQUEST_PUBLIC_EXPONENT=new BigInteger("3");

	private String m_keyfile;
	private String m_kid;

}
