/*
 * Drives the MobiConvert command-line tool end to end. Each test builds its input files in a fresh
 * temporary folder through TestFiles, runs the tool in a child JVM via run(), then checks the exit
 * code, the printed text and the bytes of the written binary. The expected bytes are rebuilt on
 * their own by payload(). assertSigned() and the AES block in the encryption test check the
 * protection applied: RSA-PSS signing for service types 1 and 3, and AES encryption with an HMAC
 * or hash tag for type 2. All tests share the one RSA key pair made in createKey().
 */
package com.telsatix.mobicore.mobiconvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telsatix.mobicore.mobiconvert.TestFiles.Result;

public class MobiConvertTest {

    /**
     * Output file names start with this 32-digit hex uuid, and the -h dump prints it back as the
     * UUID; a short name such as "0123.tlbin" is rejected.
     */
    private static final String UUID = "0123456789abcdef0123456789abcdef";

    /**
     * Made once for the whole class; its 256-byte modulus and public exponent are what
     * assertSigned expects in every signed binary.
     */
    private static KeyPair mRsaKey;

    /**
     * A new folder for each test. run() uses it as the working directory and for stdout.txt and
     * stderr.txt, so files from one test never reach another.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @BeforeClass
    public static void createKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        mRsaKey = gen.generateKeyPair();
    }

    private File file(String pName) {
        return new File(mTmp.getRoot(), pName);
    }

    private Result run(String... pArgs) throws Exception {
        return TestFiles.run(mTmp.getRoot(), pArgs);
    }

    /**
     * Each call rewrites tl.elf with an MCLF 0x20003 header and code at 0x1000. The -h dump shows
     * this as Version 2.3 and Entry Addr 0x104C, which is 0x1000 plus the 76-byte header.
     */
    private String elf() throws Exception {
        return TestFiles.elf(file("tl.elf"), 0x20003).getPath();
    }

    private String rsaKey() throws Exception {
        return TestFiles.pem(file("rsa.pem"), mRsaKey.getPrivate()).getPath();
    }

    /**
     * The unprotected image: the header from the output, then code after the ELF's MCLF header,
     * then data.
     */
    private static byte[] payload(byte[] pHeader, int pMclfVersion) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(pHeader);
        // The code section begins with its own 76-byte MCLF header, which the output header
        // replaces, so only the 180 instruction bytes after it are expected. The .bss section adds
        // no bytes.
        byte[] code = TestFiles.code(pMclfVersion);
        bos.write(code, TestFiles.MCLF_HEADER_SIZE, code.length - TestFiles.MCLF_HEADER_SIZE);
        bos.write(TestFiles.data());
        return bos.toByteArray();
    }

    /**
     * Little-endian view of the first 76 bytes, read with absolute offsets: 4 for the MCLF
     * version, 16 for the service type.
     */
    private static ByteBuffer header(byte[] pBinary) {
        return ByteBuffer.wrap(pBinary, 0, TestFiles.MCLF_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void helpShowsUsageOfEachModeAndExitsOne() throws Exception {
        // Plain -? and -? with modes 1 to 4 each print the banner plus a mode-specific usage line,
        // and all exit with 1, not 0.
        String[][] cases = { { "-?" }, { "-?", "1" }, { "-?", "2" }, { "-?", "3" }, { "-?", "4" } };
        String[] usages = { "usage: [-b <pathToBinary>]", "<serviceType> -d <driverId> -iv <major.minor>",
                "<serviceType> [-m <memoryType>]", "<serviceType> [-f <flags>] [-m", "usage: -header < file>" };
        for (int i = 0; i < cases.length; ++i) {
            Result r = run(cases[i]);
            assertEquals(1, r.mExit);
            assertTrue(r.mOut, r.mOut.contains("MobiConvert V1.2") && r.mOut.contains(usages[i]));
        }
    }

    @Test
    public void generatesRandomUuid() throws Exception {
        Result r = run("-g");
        assertEquals(0, r.mExit);
        assertTrue(r.mOut, r.mOut.matches("The generated uuid \\(type 4\\) is \n[0-9a-f]{32}\n"));
        // A second run must print a different uuid, so the value is not fixed.
        assertFalse(r.mOut.equals(run("-g").mOut));
    }

    @Test
    public void showsHeaderOfDriverBinary() throws Exception {
        String out = file(UUID + ".drbin").getPath();
        // The driver binary is built first, so that -h has a real file to parse.
        assertEquals(0, run("-s", "1", "-b", elf(), "-o", out, "-k", rsaKey(), "-d", "105", "-iv", "2.7", "-n", "4").mExit);
        Result r = run("-h", out);
        assertEquals(0, r.mExit);
        // CodeLength 256 is the 76-byte header plus 180 instruction bytes. DataLength 64 and
        // BssLength 128 come from the .data and .bss sections of the test ELF.
        for (String line : new String[] { "Version                          = 2.3", "Service Type                     = Driver",
                "UUID                             = " + UUID, "DriverID                         = 105",
                "NumberOfThreads                  = 4", "CodeAddr                         = 0x1000",
                "CodeLength                       = 256", "DataLength                       = 64",
                "BssLength                        = 128", "Entry Addr.                      = 0x104C",
                "Interface Version                = 2.7" }) {
            assertTrue(line, r.mOut.contains(line + "\n"));
        }
    }

    @Test
    public void encryptsSpTrustletWithHmacAndWithHashForMclf21() throws Exception {
        // Bytes i*13+1 cut to 8 bits (1, 14, 27, ...) give a 256-bit key with no repeated pattern.
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; ++i) {
            key[i] = (byte)(i * 13 + 1);
        }
        // Version 0x20003 expects an HMAC-SHA256 tag and 0x20001 a plain SHA-256 digest, as the
        // branch below checks.
        for (int version : new int[] { 0x20003, 0x20001 }) {
            // The second key file has its digits on an indented line of their own
            String keyFile = TestFiles.aesKeyFile(file("key.xml"), key, version == 0x20003 ? "" : "\n    ").getPath();
            File out = file(UUID + ".tlbin");
            Result r = run("-s", "2", "-b", TestFiles.elf(file("tl.elf"), version).getPath(), "-o", out.getPath(), "-k", keyFile);
            assertEquals(r.mErr, 0, r.mExit);
            byte[] binary = Files.readAllBytes(out.toPath());
            ByteBuffer hdr = header(binary);
            assertEquals(version, hdr.getInt(4));
            assertEquals(2, hdr.getInt(16));
            // The header is taken from the output itself, so the expected payload carries the
            // header fields the tool wrote.
            byte[] payload = payload(Arrays.copyOf(binary, TestFiles.MCLF_HEADER_SIZE), version);

            // Everything after the clear 76-byte header is AES-CBC with a zero IV. The cipher adds
            // no padding, so the tool's own padding stays visible after decryption.
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] plain = aes.doFinal(binary, TestFiles.MCLF_HEADER_SIZE, binary.length - TestFiles.MCLF_HEADER_SIZE);
            // Scans back over trailing zeros to the 0x80 marker. Its index is the body length plus
            // 32 tag bytes: 180 code + 64 data = 244, so the marker sits at 276, and the plaintext
            // rounds up to 288 bytes.
            int end = plain.length - 1;
            while (plain[end] == 0) {
                --end;
            }
            assertEquals((byte)0x80, plain[end]);
            assertEquals(payload.length - TestFiles.MCLF_HEADER_SIZE + 32, end);
            // Layout is the unencrypted body first, then the 32-byte tag, then the padding.
            assertArrayEquals(Arrays.copyOfRange(payload, TestFiles.MCLF_HEADER_SIZE, payload.length),
                    Arrays.copyOf(plain, end - 32));
            byte[] tag;
            if (version == 0x20001) {
                // The digest covers the whole payload, including the clear header, not just the
                // encrypted part.
                tag = MessageDigest.getInstance("SHA-256").digest(payload);
            } else {
                // The HMAC is keyed with the same bytes as the AES key.
                Mac hmac = Mac.getInstance("HmacSHA256");
                hmac.init(new SecretKeySpec(key, "HmacSHA256"));
                tag = hmac.doFinal(payload);
            }
            assertArrayEquals(tag, Arrays.copyOfRange(plain, end - 32, end));
        }
    }

    /**
     * payload, [LE modulus length][modulus][LE exponent length][exponent], RSA-PSS signature.
     */
    private static void assertSigned(byte[] pBinary, byte[] pPayload) throws Exception {
        RSAPublicKey pub = (RSAPublicKey)mRsaKey.getPublic();
        assertArrayEquals(pPayload, Arrays.copyOf(pBinary, pPayload.length));
        // After the payload come little-endian lengths, each followed by a big-endian magnitude,
        // which BigInteger(1, ...) decodes as unsigned.
        ByteBuffer bb = ByteBuffer.wrap(pBinary, pPayload.length, pBinary.length - pPayload.length).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(256, bb.getInt());
        byte[] modulus = new byte[256];
        bb.get(modulus);
        assertEquals(pub.getModulus(), new java.math.BigInteger(1, modulus));
        assertEquals(3, bb.getInt());
        byte[] exponent = new byte[3];
        bb.get(exponent);
        assertEquals(pub.getPublicExponent(), new java.math.BigInteger(1, exponent));
        // Only the 256-byte signature should remain, matching the modulus size of the 2048-bit
        // key.
        assertEquals(256, bb.remaining());
        Signature pss = Signature.getInstance("RSASSA-PSS");
        // PSS with SHA-256, MGF1-SHA-256, a 32-byte salt and trailer field 1. Only the payload is
        // fed in, so the signature does not cover the key block.
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initVerify(pub);
        pss.update(pPayload);
        assertTrue(pss.verify(pBinary, pBinary.length - 256, 256));
    }

    @Test
    public void signsSystemTrustletAndWritesRawWithNosign() throws Exception {
        File out = file(UUID + ".tlbin");
        // Besides the .tlbin, the run must leave a .tlbin.raw holding the unprotected payload. The
        // .tlbin itself is checked as that payload plus key block and signature.
        Result r = run("-s", "3", "-b", elf(), "-o", out.getPath(), "-k", rsaKey(), "--nosign");
        assertEquals(r.mErr, 0, r.mExit);
        byte[] raw = Files.readAllBytes(file(UUID + ".tlbin.raw").toPath());
        assertEquals(3, header(raw).getInt(16));
        assertArrayEquals(payload(Arrays.copyOf(raw, TestFiles.MCLF_HEADER_SIZE), 0x20003), raw);
        assertSigned(Files.readAllBytes(out.toPath()), raw);
    }

    @Test
    public void signsDriverWithDriverIdAndInterfaceVersion() throws Exception {
        File out = file(UUID + ".drbin");
        // "-iv 3.65535" puts major 3 in the high 16 bits and minor 65535 in the low ones, so
        // offset 72 holds 0x30000 | 0xFFFF = 0x3FFFF. Driver id 101 lands at offset 40 and 8
        // threads at 44.
        Result r = run("-s", "1", "-b", elf(), "-o", out.getPath(), "-k", rsaKey(), "-d", "101", "-iv", "3.65535", "-n", "8");
        assertEquals(r.mErr, 0, r.mExit);
        byte[] binary = Files.readAllBytes(out.toPath());
        ByteBuffer hdr = header(binary);
        assertEquals(1, hdr.getInt(16));
        assertEquals(101, hdr.getInt(40));
        assertEquals(8, hdr.getInt(44));
        assertEquals(0x3FFFF, hdr.getInt(72));
        assertSigned(binary, payload(Arrays.copyOf(binary, TestFiles.MCLF_HEADER_SIZE), 0x20003));
    }

    @Test
    public void rejectsWrongOutputNameAndOutOfRangeOptions() throws Exception {
        String elf = elf();
        String key = rsaKey();
        String tl = file(UUID + ".tlbin").getPath();
        String dr = file(UUID + ".drbin").getPath();
        // Thread limits differ by type: type 3 rejects 2 (only 1 allowed), while drivers allow 1-8
        // and reject 9. Driver id 100 fails where 101 and 105 pass, and minor 65536 no longer fits
        // 16 bits.
        String[][] cases = {
            { "-s", "3", "-o", file("0123.tlbin").getPath() },
            { "-s", "3", "-o", dr },
            { "-s", "3", "-o", tl, "-i", "17" },
            { "-s", "3", "-o", tl, "-n", "2" },
            { "-s", "3", "-o", tl, "-f", "8" },
            { "-s", "3", "-o", tl, "-m", "3" },
            { "-s", "1", "-o", dr, "-d", "100", "-iv", "1.0" },
            { "-s", "1", "-o", dr, "-d", "101", "-iv", "1.65536" },
            { "-s", "1", "-o", dr, "-d", "101", "-iv", "1.0", "-n", "9" } };
        String[] errors = { "Trustlet/Driver file name is wrong", "The extension of the trustlet name is wrong",
                "The number of instances is out of range", "The number of threads is out of range (1)",
                "Flags value is out of range", "Memory type is out of range", "driverId is out of range",
                "the interface minor version is too big", "The number of threads is out of range (1-8)" };
        for (int i = 0; i < cases.length; ++i) {
            // The cases omit -b and -k; these are appended so that only the option under test is
            // wrong.
            String[] args = Arrays.copyOf(cases[i], cases[i].length + 4);
            System.arraycopy(new String[] { "-b", elf, "-k", key }, 0, args, cases[i].length, 4);
            Result r = run(args);
            assertEquals(errors[i], 1, r.mExit);
            assertTrue(r.mErr, r.mErr.contains("ERROR: " + errors[i]));
        }
        // No failed run may leave an output file of either extension.
        assertFalse(new File(tl).exists() || new File(dr).exists());
    }

    @Test
    public void rejectsFileThatIsNoElfAndCodeOutsideOneMegabyte() throws Exception {
        File out = file(UUID + ".tlbin");
        // A PEM file is given as the binary to check the ELF header test. Only stdout is checked
        // here, not the exit code.
        Result r = run("-s", "3", "-b", rsaKey(), "-o", out.getPath(), "-k", rsaKey());
        assertTrue(r.mOut.contains("Elf conversion failed: File does not have ELF header"));
        assertFalse(out.exists());
        // Code at 0xFFF80 plus 256 bytes ends at 0x100080, past 0x100000 = 1048576, so it is
        // refused unless -rL is given.
        String elf = TestFiles.elf(file("tl.elf"), 0x20003, 0xFFF80).getPath();
        r = run("-s", "3", "-b", elf, "-o", out.getPath(), "-k", rsaKey());
        assertTrue(r.mOut, r.mOut.contains("Elf conversion failed: ERROR: Code is outside of 1048576 MB"));
        assertFalse(out.exists());
        // -rL lifts the limit
        assertEquals(0, run("-s", "3", "-b", elf, "-o", out.getPath(), "-k", rsaKey(), "-rL").mExit);
        assertTrue(out.exists());
    }

    @Test
    public void rejectsAesKeyForSystemTrustlet() throws Exception {
        File out = file(UUID + ".tlbin");
        // An AES key file with service type 3 fails at protection time, because signing needs the
        // RSA modulus and exponents.
        Result r = run("-s", "3", "-b", elf(), "-o", out.getPath(), "-k", TestFiles.aesKeyFile(file("key.xml"), new byte[32], "").getPath());
        assertTrue(r.mOut.contains("Binary protection / writing failed: Key missing modulus or public/private exponent"));
        assertFalse(out.exists());
    }
}
