package com.telsatix.mobicore.mobiconfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides functions to handle a data image.
 * The file content is read into an internal ByteBuffer as wrapped byte array.
 * All modifications are done on this ByteBuffer and the content can afterwards
 * be written to a new binary file via writeBack().
 * <p/>
 * This class is made for image data in little endian order. Images in big endian
 * order have to be swapped before and after the use of the writeBack() function.
 * Swapping has to be done manually.
 */

public class Image
{
    protected String m_origFilename;
    protected String m_convFilename;
    protected ByteBuffer m_image;
    
    public Image(final String origFilename, final String convFilename) {
        m_origFilename = origFilename;
        m_convFilename = convFilename;
        // Calls readImage, which a subclass may override. The override therefore runs before the
        // subclass constructor body.
        setupImage(new File(m_origFilename));
    }

    public byte get(final int ofs) {
        return this.m_image.get(ofs);
    }

    public void put(final int ofs, final byte data) {
        this.m_image.put(ofs, data);
    }

    public short getShort(final int index) {
        return this.m_image.getShort(index);
    }

    public int getInt(final int index) {
        return this.m_image.getInt(index);
    }
    
    /**
     * The relative get reads from the current position. The absolute accessors never move it and
     * matchMarker rewinds to zero, so the whole buffer is written.
     */
    public void writeBack() {
        final File outFile = new File(this.m_convFilename);
        final byte[] bytes = new byte[this.m_image.capacity()];
        this.m_image.get(bytes);
        try {
            final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile.getPath()));
            out.write(bytes);
            out.close();
        }
        catch (Exception e) {
            this.fatal("Cannot create converted image file: " + this.m_convFilename);
        }
    }
    
    private void setupImage(final File imageFile) {
        this.m_image = this.readImage(imageFile);
        if (this.m_image == null) {
            this.fatal("Cannot read binary image: " + this.m_origFilename);
        }
    }

    protected ByteBuffer readImage(final File imageFile) {
        ByteBuffer image = null;
        BufferedInputStream in = null;
        try {
            final long fileSize = imageFile.length();
            // The file size is cast to int, so the image must be under 2 GB.
            final byte[] bytes = new byte[(int)fileSize];
            in = new BufferedInputStream(new FileInputStream(imageFile.getPath()));
            int offset = 0;
            int numRead = 0;
            // Reads until the array is full or the stream ends. A short read leaves offset below
            // the size and returns null, as does any exception, and the constructor then exits.
            while (offset < bytes.length && (numRead = in.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
            if (offset < bytes.length) {
                return null;
            }
            image = ByteBuffer.wrap(bytes);
            image.order(ByteOrder.LITTLE_ENDIAN);
            in.close();
        }
        catch (Exception ex) {}
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ex) {}
        }
        return image;
    }
    /**
     * Try to match a marker from the actual offset to the end of the file.
     * Will return the offset of the first match of the marker.
     *  
     * @param image buffer to search in
     * @param ofs offset to start searching at
     * @param marker byte sequence to look for
     * @return offset of the first match, or -1 if not found
     */
    protected int matchMarker(final ByteBuffer image, final int ofs, final byte[] marker) {
        int foundOfs = -1;
        try {
            start:
                for (int i = ofs; i < image.capacity(); ++i) {
                    for (int j = 0; j < marker.length; ++j) {
                        if (image.get(i + j) != marker[j]) {
                            continue start;
                        }
                    }
                    foundOfs = i;
                    break;
                }
        }
        catch (Exception e) {
            return -1;
        }
        image.rewind();
        return foundOfs;
    }

    int matchMarker(final int ofs, final byte[] marker) {
        int foundOfs = -1;
        try {
            start:
                for (int i = ofs; i < this.m_image.capacity(); ++i) {
                    for (int j = 0; j < marker.length; ++j) {
                        if (this.m_image.get(i + j) != marker[j]) {
                            continue start;
                        }
                    }
                    foundOfs = i;
                    break;
                }
        }
        catch (Exception e) {
            return -1;
        }
        this.m_image.rewind();
        return foundOfs;
    }    
    /**
     * An odd length or a non-hex digit gives null. Example: "0aFF" gives {0x0A, (byte)0xFF}.
     */
    private byte[] hexStringToByteArray(final String hexString) {
        if (hexString == null) {
            return null;
        }
        final int len = hexString.length();
        if (len % 2 != 0) {
            return null;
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
     * Ends the process with status 1, so no code after a call to it runs.
     */
    private void fatal(final String error) {
        System.err.println("MobiConfig: " + error);
        System.exit(1);
    }
}
