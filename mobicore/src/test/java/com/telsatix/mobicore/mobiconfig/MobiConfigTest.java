/*
 * Exercises the MobiConfig tool end to end, running it in a child JVM through TestImages.run() on
 * images written to a fresh temporary folder. Dump tests (-d, -de) parse a MOBICORE or TLCM config
 * area and compare printed hex against fixed offsets. Configure tests (-c) check that a vendor key
 * hash and endorsement key go into a MOBICORE image, or a KID and modulus into a TLCM image, and
 * that other bytes stay unchanged. Failure tests check exit code 1, the error text and that no
 * output file appears.
 */
package com.telsatix.mobicore.mobiconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telsatix.mobicore.mobiconfig.TestImages.Result;

public class MobiConfigTest
{
    private static KeyPair m_vendorKey;
    private static KeyPair m_kphKey;

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @BeforeClass
    public static void createKeys() throws Exception {
        // TLCM configuration accepts only exponent 3, as the rejection test shows, so the KPH key
        // uses 3. The vendor key uses 65537, which still fits the 3-byte exponent field.
        m_vendorKey = TestImages.rsaKeyPair(65537);
        m_kphKey = TestImages.rsaKeyPair(3);
    }

    private File write(final String name, final byte[] data) throws Exception {
        final File f = new File(m_tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private Result run(final String... args) throws Exception {
        return TestImages.run(m_tmp.getRoot(), MobiConfig.class, args);
    }

    private String pem(final String name, final Object key) throws Exception {
        return TestImages.writePem(new File(m_tmp.getRoot(), name), key).getPath();
    }

    /**
     * Uses the tool's own hex formatter, so expected text matches the dump format exactly.
     */
    private static String hex(final byte[] data, final int ofs, final int len) {
        return ImageProcessor.byteArrayToHexString(Arrays.copyOfRange(data, ofs, ofs + len));
    }

    @Test
    public void helpExitsZeroAndNoOrUnknownCommandExitsOne() throws Exception {
        // -h exits 0, while no arguments or an unknown option exit 1. An unknown option also
        // prints the version banner first.
        Result r = run("-h");
        assertEquals(0, r.m_exit);
        assertTrue(r.m_out.contains("-de, --dump-endorsement <image>"));
        assertEquals(1, run().m_exit);
        r = run("-x");
        assertEquals(1, r.m_exit);
        assertTrue(r.m_out.startsWith("MobiConfig 3.1"));
    }

    @Test
    public void dumpsMobiCoreImage() throws Exception {
        // The zero-padded product id "TLCM" reads like the TLCM type tag, but lies outside the tag's place
        final byte[] image = TestImages.mobiCoreImage(2, "TLCM");
        final Result r = run("-d", write("mc.img", image).getPath());
        assertEquals(0, r.m_exit);
        assertTrue(r.m_out.startsWith("Image type:MOBICORE\nConfig area version:2\nPuk.Vendor.TltSig Hash:\n"));
        // The hash sits at 36: 16 fill bytes, 16 bytes of start marker and "MC" type field, then
        // the 4-byte version.
        assertTrue(r.m_out.contains(hex(image, TestImages.MC_HASH_OFS, 32)));
    }

    @Test
    public void dumpsTlcmImage() throws Exception {
        final byte[] image = TestImages.tlcmImage();
        final Result r = run("-d", write("tlcm.img", image).getPath());
        assertEquals(0, r.m_exit);
        // Version 1 and KID 7 are what tlcmImage writes. The 256-byte modulus follows the KID at
        // offset 40.
        assertTrue(r.m_out.startsWith("Image type:TLCM\nConfig area version:1\nPuk.Kph.Request KID:7\nPuk.Kph.Request:\n"));
        assertTrue(r.m_out.contains(hex(image, TestImages.TLCM_MODULUS_OFS, 256)));
    }

    @Test
    public void dumpsEndorsementWithShortAndLongOption() throws Exception {
        final byte[] image = TestImages.mobiCoreImage(1, "P");
        final String in = write("mc.img", image).getPath();
        for (final String option : new String[] { "-de", "--dump-endorsement" }) {
            final Result r = run(option, in);
            assertEquals(0, r.m_exit);
            // The endorsement dump puts a space after each colon, unlike -d, so the prefix is
            // matched exactly.
            assertTrue(r.m_out.startsWith("Image type: CRKEY\nConfig area version: 1\nEndorsement.Mod:\n"));
            assertTrue(r.m_out.contains(hex(image, TestImages.MC_CR_MODULUS_OFS, 256)));
            // The exponent is printed as 3 bytes at 476, directly after the 256-byte modulus at
            // 220.
            assertTrue(r.m_out.contains("Endorsement.Exp:\n" + hex(image, TestImages.MC_CR_EXPONENT_OFS, 3)));
        }
    }

    @Test
    public void configuresMobiCoreImageWithVendorHashAndEndorsementKey() throws Exception {
        final KeyPair endorse = TestImages.rsaKeyPair(65537);
        final byte[] image = TestImages.mobiCoreImage(2, "P");
        final File out = new File(m_tmp.getRoot(), "out.img");
        // The vendor key is given as a private PEM, yet the hash must match its public part, so
        // the tool derives modulus and exponent from the private key.
        final Result r = run("-c", "-i", write("in.img", image).getPath(), "-o", out.getPath(),
                "-k", pem("vendor.pem", m_vendorKey.getPrivate()), "-ek", pem("endorse.pem", endorse.getPublic()));
        assertEquals(r.m_err, 0, r.m_exit);
        final byte[] result = Files.readAllBytes(out.toPath());
        assertArrayEquals(vendorHash((RSAPublicKey)m_vendorKey.getPublic()), Arrays.copyOfRange(result, TestImages.MC_HASH_OFS, TestImages.MC_HASH_OFS + 32));
        assertEndorsement((RSAPublicKey)endorse.getPublic(), result);
        // everything else is unchanged
        Arrays.fill(result, TestImages.MC_HASH_OFS, TestImages.MC_HASH_OFS + 32, (byte)0);
        Arrays.fill(image, TestImages.MC_HASH_OFS, TestImages.MC_HASH_OFS + 32, (byte)0);
        // 220 up to 479 spans the 256-byte modulus and the 3-byte exponent together.
        Arrays.fill(result, TestImages.MC_CR_MODULUS_OFS, TestImages.MC_CR_EXPONENT_OFS + 3, (byte)0);
        Arrays.fill(image, TestImages.MC_CR_MODULUS_OFS, TestImages.MC_CR_EXPONENT_OFS + 3, (byte)0);
        assertArrayEquals(image, result);
    }

    @Test
    public void configuresGzipCompressedImageKeepingPrefix() throws Exception {
        final byte[] prefix = "BOOTLOADER-PREFIX".getBytes();
        final File out = new File(m_tmp.getRoot(), "out.img");
        // The zero padding makes the gzip block expand more than fourfold
        final byte[] padded = Arrays.copyOf(TestImages.mobiCoreImage(2, "P"), 8192);
        // -ek gets the vendor private key here, so the endorsement written must equal the vendor
        // public key.
        final Result r = run("-c", "-i", write("in.img", TestImages.gzipImage(prefix, padded)).getPath(),
                "-o", out.getPath(), "-k", pem("vendor.pem", m_vendorKey.getPrivate()), "-ek", pem("endorse.pem", m_vendorKey.getPrivate()));
        assertEquals(r.m_err, 0, r.m_exit);
        final byte[] result = Files.readAllBytes(out.toPath());
        assertArrayEquals(prefix, Arrays.copyOf(result, prefix.length));
        // The gzip stream starts right after the raw prefix, which must come through byte for
        // byte.
        final GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(result, prefix.length, result.length));
        final byte[] image = new byte[padded.length];
        int len = 0;
        // One read may return fewer bytes than asked, so reads repeat until the buffer is full or
        // the stream ends.
        for (int n; len < image.length && (n = gz.read(image, len, image.length - len)) > 0; len += n) {
        }
        // No trailing data and exactly 8192 bytes: the tool kept the image at its padded size.
        assertEquals(-1, gz.read());
        assertEquals(padded.length, len);
        assertArrayEquals(vendorHash((RSAPublicKey)m_vendorKey.getPublic()), Arrays.copyOfRange(image, TestImages.MC_HASH_OFS, TestImages.MC_HASH_OFS + 32));
        assertEndorsement((RSAPublicKey)m_vendorKey.getPublic(), image);
    }

    @Test
    public void mobiCoreImageNeedsEndorsementKey() throws Exception {
        final File out = new File(m_tmp.getRoot(), "out.img");
        final Result r = run("-c", "-i", write("in.img", TestImages.mobiCoreImage(2, "P")).getPath(), "-o", out.getPath(),
                "-k", pem("vendor.pem", m_vendorKey.getPrivate()));
        assertEquals(1, r.m_exit);
        // MOBICORE images need -ek, and the run must stop before writing any output.
        assertTrue(r.m_err.contains("Missing required option -ek,--ekey"));
        assertTrue(!out.exists());
    }

    @Test
    public void configuresTlcmImageWithKidAndModulus() throws Exception {
        final String in = write("in.img", TestImages.tlcmImage()).getPath();
        final String key = pem("kph.pem", m_kphKey.getPublic());
        final File out = new File(m_tmp.getRoot(), "out.img");
        // Without --kid the tool writes 2, replacing the 7 of the input image.
        assertEquals(0, run("-c", "-i", in, "-o", out.getPath(), "-k", key).m_exit);
        byte[] result = Files.readAllBytes(out.toPath());
        assertEquals(2, ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).getInt(TestImages.TLCM_KID_OFS));
        assertArrayEquals(TestImages.unsigned(((RSAPublicKey)m_kphKey.getPublic()).getModulus(), 256),
                Arrays.copyOfRange(result, TestImages.TLCM_MODULUS_OFS, TestImages.TLCM_MODULUS_OFS + 256));
        // 4294967295 is 0xFFFFFFFF, the largest unsigned 32-bit value, which reads back as signed
        // -1.
        assertEquals(0, run("-c", "-i", in, "-o", out.getPath(), "-k", key, "--kid", "4294967295").m_exit);
        result = Files.readAllBytes(out.toPath());
        assertEquals(-1, ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).getInt(TestImages.TLCM_KID_OFS));
    }

    @Test
    public void tlcmRejectsExponentOtherThanThreeAndKidZero() throws Exception {
        final String in = write("in.img", TestImages.tlcmImage()).getPath();
        final File out = new File(m_tmp.getRoot(), "out.img");
        // The vendor key has exponent 65537, so TLCM configuration refuses it.
        Result r = run("-c", "-i", in, "-o", out.getPath(), "-k", pem("vendor.pem", m_vendorKey.getPrivate()));
        assertEquals(1, r.m_exit);
        assertTrue(r.m_err.contains("Public modulus of Puk.Kph.Request must be '3'"));
        // Even with the right exponent-3 key, KID 0 is refused.
        r = run("-c", "-i", in, "-o", out.getPath(), "-k", pem("kph.pem", m_kphKey.getPrivate()), "--kid", "0");
        assertEquals(1, r.m_exit);
        assertTrue(r.m_err.contains("Illegal KID value: 0"));
        assertTrue(!out.exists());
    }

    @Test
    public void imageWithoutConfigMarkersIsRejected() throws Exception {
        // 64 zero bytes contain no $CFGST$ start marker.
        final Result r = run("-d", write("plain.img", new byte[64]).getPath());
        assertEquals(1, r.m_exit);
        assertTrue(r.m_err.contains("Config markers not found"));
    }

    /**
     * SHA-256 of [LE modulus length][modulus][LE exponent length][exponent].
     */
    private static byte[] vendorHash(final RSAPublicKey key) throws Exception {
        final byte[] mod = TestImages.unsigned(key.getModulus(), 256);
        final byte[] exp = TestImages.unsigned(key.getPublicExponent(), 3);
        // With a 256-byte modulus and 3-byte exponent, the hashed buffer is 4 + 256 + 4 + 3 = 267
        // bytes.
        final ByteBuffer bb = ByteBuffer.allocate(8 + mod.length + exp.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(mod.length).put(mod).putInt(exp.length).put(exp);
        return MessageDigest.getInstance("SHA-256").digest(bb.array());
    }

    /**
     * Modulus and exponent are stored as unsigned big-endian values of fixed widths 256 and 3 at
     * the CRKEY offsets.
     */
    private static void assertEndorsement(final RSAPublicKey key, final byte[] image) {
        assertArrayEquals(TestImages.unsigned(key.getModulus(), 256),
                Arrays.copyOfRange(image, TestImages.MC_CR_MODULUS_OFS, TestImages.MC_CR_MODULUS_OFS + 256));
        assertArrayEquals(TestImages.unsigned(key.getPublicExponent(), 3),
                Arrays.copyOfRange(image, TestImages.MC_CR_EXPONENT_OFS, TestImages.MC_CR_EXPONENT_OFS + 3));
    }
}
