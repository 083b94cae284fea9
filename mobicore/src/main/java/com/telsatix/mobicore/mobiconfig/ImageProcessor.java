/*
 * Holds an Image and a map from config item names to their location and format. Items are
 * registered first; then replaceConfigValue writes bytes into the image in place, and
 * printConfigValue reads the bytes back and formats them according to the item's type.
 * checkMarkers finds where a config area starts between its begin and end markers. Errors go
 * through fatal, which prints a message and ends the process, so code after a fatal call runs only
 * when the check passed.
 */
package com.telsatix.mobicore.mobiconfig;

import java.util.LinkedHashMap;

/**
 * This class provides functions to handle and modify a data image with configurable values.
 * It can be extended to support further strings for configuration in the image.
 * All changes are applied to the underlying image.
 */
public abstract class ImageProcessor
{
    private String m_configFilename;
    /**
     * Keeps items in registration order. Registering a name a second time replaces the earlier
     * entry.
     */
    protected LinkedHashMap<String, ConfigItem> m_configMap;
    protected Image m_image;
    
    
    protected void registerConfigItem(final String name, final ConfigItem configItem) {
        m_configMap.put(name, configItem);
    }

    /**
     * Unstructured items are printed as a hex dump.
     */
    public void addConfigItem(final String name, final int offs, final int len) {
        this.registerConfigItem(name, new ConfigItem(offs, len, ConfigItemInfo.CII_UNSTRUCTURED));
    }
    
    public ImageProcessor(final Image image, final String configFilename) {
        this.m_configMap = new LinkedHashMap<String, ConfigItem>();

        // Only null is accepted here; any file name throws.
        if (configFilename != null) {
            throw new IllegalArgumentException("There is no config file support");
        }
        this.m_configFilename = configFilename;
        this.m_image = image;
    }
    
    public void update()
    {
    }
    public Image getImage()
    {
    	return m_image;
    }
    
    /**
     * Convert a long value to a 4 byte little endian array
     * 
     * @param value the value to convert
     * @return the little endian bytes
     */
    static byte[] unsignedIntegerToByteArrayLittle(long value) {
    	// The lowest byte comes first and bits above 32 are dropped: 0x12345678 becomes
    	// {0x78,0x56,0x34,0x12}.
    	final byte[] array = new byte[4];

    	for (int i = 0; i < array.length; i++) {
    		array[i] = (byte)(value & 0xFF);
    		value >>= 8;
    	}
    	    	
    	return array;
    }

    /**
     * Replace values with new ones
     *
     * @param item name of the config item to replace
     * @param data the new value
     */

    public void replaceConfigValue(final String item, final byte[] data) {
        if (data == null) {
            this.fatal("Invalid data for config item '" + item + "'");
        }
        final ConfigItem ci = this.m_configMap.get(item);
        // fatal exits the process, so ci is never null past this check.
        if (ci == null) {
            this.fatal("Config item '" + item + "' unknown");
        }
        // The length must match exactly. Shorter data is not padded and longer data is not cut.
        if (ci.len != data.length) {
            this.fatal("Config item '" + item + "' length is " + data.length + ", but should be " + ci.len);
        }
        int ofs = ci.ofs;
        for (int i = 0; i < data.length; ++i, ++ofs) {
            this.m_image.put(ofs, data[i]);
        }
    }    
    /*
     *
     * @param beginMarker
     * @param endMarker
     * @return negative number on failure, beginning of config data on success
     */
    public int checkMarkers(final byte[] beginMarker, final byte[] endMarker) {
        // Returns the offset just past the begin marker. It returns -1 when there is no begin
        // marker, and -2 when a second begin marker follows or no end marker follows the first
        // one.
        int ofs = this.m_image.matchMarker(0, beginMarker);
        if (ofs == -1) {
            return -1;
        }
        ofs += beginMarker.length;
        final int beginConfigOffset = ofs;
        ofs = this.m_image.matchMarker(ofs, beginMarker);
        if (ofs != -1) {
            System.err.printf("Found two config areas. One at offset: %d , another at offset: %d", beginConfigOffset, ofs);
            return -2;
        }
        // The end marker is searched for only after the begin marker, so an end marker placed
        // before it does not count.
        ofs = this.m_image.matchMarker(beginConfigOffset, endMarker);
        if (ofs == -1) {
            System.err.printf("Cannot locate end marker in image");
            return -2;
        }
        return beginConfigOffset;
    }

    /**
     *
     * Print config value
     * @param item name of the config item to print
     */

	public void printConfigValue(final String item) {
        final ConfigItem ci = this.m_configMap.get(item);
        if (ci == null) {
            System.out.printf(item + ":not supported\n");
            return;
        }
        try {
		switch (ci.cii)
		 {
		 case  CII_UNSTRUCTURED:
		 {
			 final String hexString = byteArrayToHexString(getBytesFromConfigArea(ci.ofs, ci.len));
			 System.out.println(item+":");
			 System.out.println(hexString);break;
		 }
		 case CII_UINT32:
		 {
			 // Only the first four bytes are converted. An item shorter than four bytes throws an
			 // index error, which ends in fatal below.
			 final long l = byteArrayLittleToUnsignedInteger(getBytesFromConfigArea(ci.ofs, ci.len));
			 System.out.println(item+":"+l);break;			
		 }
		case CII_UINT16:
		 {
			 // Masking with 0xFFFF turns the signed short into an unsigned value 0..65535.
			 int value = this.m_image.getShort( ci.ofs) & 0xFFFF;
			 System.out.printf(item + ":%d\n",value);break;
		 }
		case CII_STRING:
		{
            byte[] byteArray = new byte[ci.len];
            for (int i = 0; i < ci.len; ++i) {
            	byteArray[i] = this.m_image.get(ci.ofs + i);
            }
            int strlen = ci.len;
            // Trailing zero bytes are trimmed: eight bytes holding "ab" followed by six zeros
            // print as "ab".
            while (strlen >= 1 && byteArray[strlen - 1] == 0) {
                --strlen;
            }
            final String out = new String(byteArray, 0, strlen);
            System.out.printf("%s:%s\n", item, out);break;
		}
		case CII_VERSION:
		{
			// The minor number is in the first two bytes and the major number in the next two; the
			// output is "major.minor".
			int minor = m_image.getShort(ci.ofs) & 0xffff;
			int major = this.m_image.getShort(ci.ofs + 2) & 0xffff ;
			System.out.printf(item + ":%d.%d\n",major,minor);break;
		}
		default:
			this.fatal("Unsupported config item type '" + ci.cii + "'");
			break;
		}
        }
        catch (Exception e) {
            // Any exception from reading the image, such as an offset past its end, ends the
            // process here.
            this.fatal("Cannot access image config item '" + item + "'");
        }
    }    

    /**
     * Dump image information; does nothing by default
     */
    public void dumpConfigInfo() {
    }
    
    public void dumpEndorsementInfo() {
    	
    }
    /**
     * Print the error and exit.
     *
     * @param error
     */
    
    protected void fatal(final String error) {
        System.err.println("MobiConfig: " + error);
        System.exit(1);
    }

    /**
     * Copies count bytes starting at an absolute image offset.
     */
    protected byte[] getBytesFromConfigArea(final int configOfs, final int count) {
        int ofs = configOfs;
        final byte[] array = new byte[count];
        for (int i = 0; i < count; ++i) {
            array[i] = this.m_image.get(ofs);
            
            ++ofs;
        }
        return array;
    }

    protected byte[] hexStringToByteArray(String hexString) {
    	
        if (hexString == null) {
            return null;
        }
        int len;
        // An odd-length string gets a leading '0': "abc" becomes "0abc", which gives {0x0a,0xbc}.
        // A non-hex character gives null, and an empty string gives an empty array.
        while ((len = hexString.length()) % 2 != 0) {
              hexString = 0 + hexString;
        }
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            final int high = Character.digit(hexString.charAt(i), 16);
            final int low = Character.digit(hexString.charAt(i + 1), 16);
            if (high == -1 || low == -1) {
                return null;
            }
            data[i / 2] = (byte)((high << 4) + low);
        }
        return data;
    }
    
    /**
     * Produces lowercase hex pairs, each followed by a space, with a newline after every 16 bytes.
     */
    protected static String byteArrayToHexString(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            final byte b = array[i];
            final char hi = Character.forDigit((b & 0xF0) >> 4, 16);
            final char lo = Character.forDigit(b & 0xF, 16);
            sb.append(hi).append(lo).append(' ');
            if ((i + 1) % 16 == 0) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    protected static long byteArrayLittleToUnsignedInteger(final byte[] array) {
    	// Reverses unsignedIntegerToByteArrayLittle. It needs at least four bytes and ignores any
    	// extra ones.
    	return (array[0] & 0xFFL) + ((array[1] & 0xFFL) << 8) + ((array[2] & 0xFFL) << 16) + ((array[3] & 0xFFL) << 24);
    }
}
