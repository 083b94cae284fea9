package com.telsatix.mobicore.mobiconfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.openssl.PEMWriter;

/**
 * Builds the images and keys the tests feed to the tools, and runs a tool's main in a child JVM,
 * since the tools end with System.exit.
 */
public class TestImages
{
    // Offsets inside the image of mobiCoreImage()
    public static final int MC_HASH_OFS = 36;
    public static final int MC_PRODUCT_ID_OFS = 84;
    public static final int MC_CR_MODULUS_OFS = 220;
    public static final int MC_CR_EXPONENT_OFS = 476;
    // Offsets inside the image of tlcmImage()
    public static final int TLCM_KID_OFS = 36;
    public static final int TLCM_MODULUS_OFS = 40;

    /**
     * Exit code and output of one tool run.
     */
    public static class Result
    {
        public int m_exit;
        public String m_out;
        public String m_err;
    }

    public static Result run(final File dir, final Class<?> mainClass, final String... args) throws Exception {
        final List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass.getName());
        cmd.addAll(Arrays.asList(args));
        final File out = new File(dir, "stdout.txt");
        final File err = new File(dir, "stderr.txt");
        final Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
        final Result r = new Result();
        r.m_exit = p.waitFor();
        r.m_out = new String(Files.readAllBytes(out.toPath()), Charset.defaultCharset());
        r.m_err = new String(Files.readAllBytes(err.toPath()), Charset.defaultCharset());
        return r;
    }

    /**
     * MOBICORE config area of the given version, version area and CRKEY area. Hash and modulus
     * hold random bytes so that a gzip of the image stays large.
     */
    public static byte[] mobiCoreImage(final int version, final String productId) {
        final Random rnd = new Random(1);
        final ByteBuffer bb = ByteBuffer.allocate(503).order(ByteOrder.LITTLE_ENDIAN);
        fill(bb, 16);
        bb.put("$CFGST$\0MC\0\0\0\0\0\0".getBytes()).putInt(version);
        bb.put(randomBytes(rnd, 32)).put("$CFGEN$\0$VERST$\0".getBytes());
        bb.put(Arrays.copyOf(productId.getBytes(), 64));
        for (int i = 0; i < 8; ++i) {
            bb.putShort((short)i).putShort((short)(10 + i));
        }
        bb.putShort((short)1).putShort((short)2).putInt(3).putInt(4);
        bb.put("$VEREN$\0$CFGCRS\0CRKEY\0\0\0".getBytes()).putInt(1);
        bb.put(randomBytes(rnd, 259)).put("$CFGCRE\0".getBytes());
        fill(bb, 16);
        return bb.array();
    }

    public static byte[] tlcmImage() {
        final ByteBuffer bb = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
        fill(bb, 16);
        bb.put("$CFGST$\0TLCM\0\0\0\0".getBytes()).putInt(1).putInt(7);
        bb.put(randomBytes(new Random(2), 256)).put("$CFGEN$\0".getBytes());
        fill(bb, 16);
        return bb.array();
    }

    /**
     * A raw prefix followed by the gzip-compressed image.
     */
    public static byte[] gzipImage(final byte[] prefix, final byte[] image) throws Exception {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(prefix);
        final GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(image);
        gz.close();
        return bos.toByteArray();
    }

    public static KeyPair rsaKeyPair(final long exponent) throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(new RSAKeyGenParameterSpec(2048, BigInteger.valueOf(exponent)));
        return gen.generateKeyPair();
    }

    /**
     * A private key is written as "RSA PRIVATE KEY", a public key as "PUBLIC KEY".
     */
    public static File writePem(final File file, final Object key) throws Exception {
        final PEMWriter w = new PEMWriter(new FileWriter(file));
        w.writeObject(key);
        w.close();
        return file;
    }

    /**
     * The unsigned magnitude in exactly len bytes, as the tools store a modulus.
     */
    public static byte[] unsigned(final BigInteger value, final int len) {
        final byte[] b = value.toByteArray();
        return Arrays.copyOfRange(b, b.length - len, b.length);
    }

    private static void fill(final ByteBuffer bb, final int count) {
        for (int i = 0; i < count; ++i) {
            bb.put((byte)0x55);
        }
    }

    private static byte[] randomBytes(final Random rnd, final int count) {
        final byte[] b = new byte[count];
        rnd.nextBytes(b);
        return b;
    }
}
