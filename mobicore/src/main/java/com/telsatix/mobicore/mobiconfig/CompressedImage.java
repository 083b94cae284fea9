package com.telsatix.mobicore.mobiconfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class provides functions to handle compressed images which contain gzip
 * compressed data block following a firmware image. All modifications of the
 * firmware image are applied to the uncompressed firmware image and the
 * resulting firmware image is recompressed afterwards.
 */

public class CompressedImage extends Image
{
    /**
     * Set inside readImage, which runs from the Image constructor before this class's fields are
     * initialized. Giving either field an initializer would overwrite the value readImage set.
     */
    protected boolean m_compressed;
    protected int m_compressedOffset;

    public CompressedImage(final String origFilename, final String convFilename) {
        super(origFilename, convFilename);
    }

    @Override
    protected ByteBuffer readImage(final File imageFile) {
        final byte[] GZ_MAGIC = { 31, -117, 8 };
        final ByteBuffer image = super.readImage(imageFile);
        if (image == null) {
            System.err.println("Cannot read binary image: " + this.m_origFilename);
            return null;
        }
        // Starts at four times the file size and grows when the decompressed data needs more.
        ByteBuffer out = ByteBuffer.allocate(image.capacity() * 4);
        // The first gzip header found in the file starts the compressed block; everything before
        // it is kept as is.
        int ofs = this.matchMarker(image, 0, GZ_MAGIC);
        if (ofs != -1) {
            this.m_compressed = true;
            this.m_compressedOffset = ofs;
            // Copies the raw file first so the bytes before ofs are kept. Moving back to ofs then
            // lets the decompressed data overwrite the compressed bytes.
            out.put(image);
            out.position(ofs);
            int inputLength = ofs;
            try {
                final ByteBufferBackedInputStream zipStream = new ByteBufferBackedInputStream(image, ofs);
                final GZIPInputStream ginstream = new GZIPInputStream(zipStream);
                final byte[] buf = new byte[1024];
                int len;
                while ((len = ginstream.read(buf)) > 0) {
                    if (out.remaining() < len) {
                        out.flip();
                        out = ByteBuffer.allocate(out.capacity() * 2 + len).put(out);
                    }
                    inputLength += len;
                    out.put(buf, 0, len);
                }
                // Example: a 256-byte prefix and 5000 decompressed bytes give limit 5256.
                out.limit(inputLength);
            }
            catch (IOException ioe) {
                System.err.println("Failed to decompress image:" + ioe);
                return null;
            }
            // A newly allocated buffer is big endian, so the wrapped-file order has to be set
            // again here.
            out.order(ByteOrder.LITTLE_ENDIAN);
            out.rewind();
            return out;
        }
        this.m_compressed = false;
        this.m_compressedOffset = 0;
        return image;
    }

    @Override
    public void writeBack() {
        if (!this.m_compressed) {
            super.writeBack();
        }
        else {
            final File outFile = new File(this.m_convFilename);
            final byte[] bytes = new byte[this.m_image.limit()];
            this.m_image.rewind();
            // Leaves the buffer position at m_compressedOffset, so the next get continues with
            // the decompressed part.
            this.m_image.get(bytes, 0, this.m_compressedOffset);
            try {
                final FileOutputStream out = new FileOutputStream(outFile.getPath());
                out.write(bytes, 0, this.m_compressedOffset);
                final GZIPOutputStream gstream = new GZIPOutputStream(out);
                this.m_image.get(bytes, 0, this.m_image.limit() - this.m_compressedOffset);
                gstream.write(bytes, 0, this.m_image.limit() - this.m_compressedOffset);
                gstream.close();
                out.close();
            }
            catch (Exception e) {
                System.err.println("Cannot create converted image file: " + e);
                System.exit(1);
            }
        }
    }
}
