/*
 * Turns a trustlet or driver ELF into a secure binary and protects it. elfToBinary parses the ELF,
 * checks its MCLF version against the options, builds a fresh header and wraps the unprotected
 * image. addProtection then takes one of two paths. It either signs the image with RSA-PSS over
 * SHA-256 and appends modulus, public exponent and signature, or it appends a SHA-256 hash or HMAC
 * and AES-CBC encrypts everything after the header. writeUnproteced saves the plain image, and
 * writeProtected saves the result, which exists only after addProtection; each protection path
 * checks its own output first.
 */
package com.telsatix.mobicore.mobiconvert.util;

import com.telsatix.mobicore.mobiconvert.elf.ElfParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.util.encoders.Hex;

public class McSecureBinary {

    public static final String TRUSTLET_FILE_EXTENSION = ".tlbin";
    public static final String DRIVER_FILE_EXTENSION = ".drbin";

    static final int PADDING_SIZE = 16;
    public static final int AES_KEY_SIZE = 32;
    private static final int DATA_LENGTH = 256;
    /**
     * Salt length in bytes for addSignature's PSS signatures, equal to the 32-byte SHA-256 digest
     * size.
     */
    private static final int SALT_LENGTH = 32;

    protected McSecureBinaryHeader mHeader;
    /**
     * payLoad is the unprotected image with its header bytes first. protectedPayLoad stays null
     * until addProtection fills it.
     */
    protected byte[] payLoad;
    protected byte[] protectedPayLoad;


    public static McSecureBinary elfToBinary(CommandOptions options, String uuid, String elfName) throws IOException {

        // The ELF is read before any header is built. The original header serves only to supply
        // the MCLF version for the range check.
        ElfParser elfparser = new ElfParser(uuid);
        elfparser.readElfFile(elfName);

        McSecureBinaryHeader hdr = elfparser.getOriginalHeader(options);

        int mclfVersion = hdr.getMclfVersion();
        // An inclusive range test: with the current bounds, a file at 0x20003 passes and one at
        // 0x20004 throws.
        if (mclfVersion < options.getMinVersion() || mclfVersion > options.getMaxVersion()) {
            throw new IOException("Incompatible MCLF version " +
                    Integer.toHexString(mclfVersion) +
                    " in ELF file (range ." +
                    options.getMinVersion() + "..." +
                    options.getMaxVersion());
        }

        // set mci settings from command line parameters

        hdr = elfparser.createHeader(options);
        // The newly built header takes the original header's version, so the version checked above
        // is the one carried forward.
        hdr.setMclfVersion(mclfVersion);
        hdr.setOptions(options);

        hdr.show();

        // The image is requested with the new header rather than the original one.
        byte[] image = elfparser.getUnprotectedTrustlet(hdr);
        final McSecureBinary binary = McSecureBinary.create(hdr, image);

        return binary;

    }

    public static McSecureBinary create(McSecureBinaryHeader hdr, byte[] image) throws IOException {
        return new McSecureBinary(hdr, image);
    }

    /**
     * Reads only the header of an existing binary file. The stream is closed even when read
     * throws.
     */
    public static McSecureBinaryHeader readBinaryHeader( String fileName ) throws  IOException
    {
        File inFile = new File(fileName);
        if(!inFile.isFile()) throw new IOException("file <"+inFile.getPath()+"> does not exist");
        if(!inFile.canRead()) throw new IOException("file <"+inFile.getPath()+"> is not readable");

        InputStream is = new FileInputStream(inFile);
        DataInputStream is2 = new DataInputStream(is);

        McSecureBinaryHeader securebinaryheader = new McSecureBinaryHeader();
        try {
            securebinaryheader.read(is2);
        } finally {
            is2.close();
        }
        return securebinaryheader;
    }

    /**
     * Stores the header and image by reference, without copying. Nothing is protected yet.
     */
    public McSecureBinary( McSecureBinaryHeader pHeader, byte[] image ) {
        mHeader = pHeader;
        payLoad = image;
    }

    public McSecureBinaryHeader getHeader() {
        return this.mHeader;
    }

    /**
     * Writes the image unchanged. An existing file is overwritten, because FileOutputStream
     * truncates it whatever createNewFile returned.
     */
    public void writeUnproteced(String pBinaryName) throws IOException {

        File outFile = new File(pBinaryName);
        outFile.createNewFile();
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(outFile);
            outputStream.write(payLoad, 0, payLoad.length);

        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * addProtection must run first. Before that, protectedPayLoad is null and the write throws
     * NullPointerException.
     */
    public void writeProtected(String pSecureBinaryName) throws IOException {

        File outFile = new File(pSecureBinaryName);
        outFile.createNewFile();
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(outFile);
            outputStream.write(protectedPayLoad, 0, protectedPayLoad.length);

        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }


    /**
     * Picks the key class from the header's service type, loads the key file, then passes it to
     * the overload, which checks the pairing again.
     */
    public void addProtection( String keyFile ) throws IOException {
        // service type 2 (SP trustlet) is encrypted, the others are signed
        if( mHeader.getServiceType() == McSecureBinaryHeader.SERVICE_TYPE_SP_TRUSTLET ) {
            final McSymmetricKey key = new McSymmetricKey(keyFile);
            key.load();
            addProtection(key);
        } else {
            final McAsymmetricKey key = new McAsymmetricKey(keyFile);
            key.load();
            addProtection(key);
        }
    }


    /**
     * Dispatches on the key's runtime type and checks it against the service type. With an
     * asymmetric key, any service type other than system trustlet or driver throws before signing.
     */
    protected void addProtection( McKey key ) throws IOException {

        int stype = mHeader.getServiceType();

        if( key instanceof McAsymmetricKey ) {

            // service types 3 and 1: system trustlet and driver
            if(stype != McSecureBinaryHeader.SERVICE_TYPE_SYSTEM_TRUSTLET && stype != McSecureBinaryHeader.SERVICE_TYPE_DRIVER)
            {
                throw new IOException("Signature supported only for system trustlet and driver");
            }
            McAsymmetricKey akey = (McAsymmetricKey)key;
            addSignature(akey.getModulus(), akey.getPublicExponent(), akey.getPrivateExponent());

        } else
            if( key instanceof McSymmetricKey ) {

            if(stype != McSecureBinaryHeader.SERVICE_TYPE_SP_TRUSTLET)
            {
                throw new IOException("Encryption supported only for SP trustlet");
            }
            McSymmetricKey skey = (McSymmetricKey)key;
            addEncryption(skey);

        } else {
            // Reached only for an McKey subclass other than the two handled here.
            throw new IOException("Unknown key type");
        }
    }

    private void addSignature( String pModulus, String pPublicExponent, String pPrivateExponent ) throws IOException {

        // RSA-PSS signature over the payload
        if( (0 == pModulus.length()) || (0 == pPublicExponent.length()) || (0 == pPrivateExponent.length()) ) {
            throw new IOException("wrong length of RSA key component");
        }

        // McAsymmetricKey supplies unsigned base-16 strings, so these parse directly. An empty
        // component was already rejected above.
        BigInteger modulus = new BigInteger(pModulus, 16);
        BigInteger privateExponent = new BigInteger(pPrivateExponent, 16);
        BigInteger publicExponent = new BigInteger(pPublicExponent, 16);

        // The private and public parameters share the modulus. The private one signs, and the
        // public one checks the result right after.
        RSAKeyParameters privateKey = new RSAKeyParameters(true, modulus, privateExponent);
        RSAKeyParameters publicKey = new RSAKeyParameters(false, modulus, publicExponent);

        // Uses SHA-256 for both the message digest and the mask generation, with a 32-byte salt.
        PSSSigner eng = new PSSSigner(new RSAEngine(), new SHA256Digest(), new SHA256Digest(), SALT_LENGTH);

        // SecureRandom supplies the random PSS salt, so two runs over the same payload give
        // different signatures.
        SecureRandom random = new SecureRandom() ;
        byte[] rndBuffer = new byte[256];
        random.nextBytes(rndBuffer);

        eng.init(true, new ParametersWithRandom(privateKey, random));
        eng.update(payLoad, 0, payLoad.length);

        byte[] signature = null;
        try {
            signature = eng.generateSignature();
        } catch (DataLengthException e) {
            throw new IOException("DataLengthException");
        } catch (CryptoException e) {
            throw new IOException("CryptoException");
        }

        // Verifying with the public exponent catches one that does not match the private exponent
        // before anything is stored.
        eng.init(false, publicKey);
        eng.update(payLoad, 0, payLoad.length);
        if( !eng.verifySignature( signature )) {
            throw new IOException("Signature generation error: signature is wrong !");
        }

        // store signature to image
        int indexOfPayload = payLoad.length;
        // Layout after the payload: a 4-byte modulus length, the modulus bytes, a 4-byte exponent
        // length, the exponent bytes, then the signature in a slot sized to the modulus. For a
        // 512-digit modulus and exponent 010001, this adds 4+256+4+3+256 = 523 bytes.
        protectedPayLoad = Arrays.copyOf(payLoad, payLoad.length + 4 + pModulus.length()/2 + 4 + pPublicExponent.length()/2+ pModulus.length()/2);
        int length = pModulus.length()/2;
        // Integer.reverseBytes swaps the length's byte order before McKey.intToByteArray produces
        // the four stored bytes. For example, 256 (0x00000100) becomes 0x00010000.
        System.arraycopy(McKey.intToByteArray(Integer.reverseBytes(length)), 0, protectedPayLoad, indexOfPayload, 4);
        indexOfPayload += 4;
        // Hex.decode returns length whole bytes only when the hex string has an even number of
        // digits.
        System.arraycopy(Hex.decode(pModulus), 0, protectedPayLoad, indexOfPayload, length);

        indexOfPayload += length;
        length = pPublicExponent.length()/2;
        System.arraycopy(McKey.intToByteArray(Integer.reverseBytes(length)), 0, protectedPayLoad, indexOfPayload, 4);
        indexOfPayload += 4;
        System.arraycopy(Hex.decode(pPublicExponent), 0, protectedPayLoad, indexOfPayload, length);

        indexOfPayload += length;
        // The signature fills the final slot, right after the exponent.
        System.arraycopy(signature, 0, protectedPayLoad, indexOfPayload, signature.length);
    }

    /**
     * For SP trustlets: appends a 32-byte integrity value to the payload, keeps the first
     * headerSize bytes in clear, encrypts the rest, then decrypts it again as a check.
     */
    private void addEncryption(McSymmetricKey skey) throws IOException  {

        // The same raw key bytes serve as the AES key and, when useHMAC is set, as the HMAC key.
        KeyParameter key = new KeyParameter(skey.getKey());

        byte[] payLoadHash;
        boolean useHMAC = mHeader.getMclfVersion() > 0x20001; // newer than the minimum MCLF version
        if (useHMAC) {
            payLoadHash = doHMACIntegrity(key);
        } else {
            payLoadHash = doHashIntegrity();
        }

        // Encrypt payload
        ISO7816d4Padding encryptionPadding = new ISO7816d4Padding();
        BlockCipher engine = new AESEngine();
        CBCBlockCipher tmpCBCBlockCipher = new CBCBlockCipher(engine);

        // ISO 7816-4 padding adds a 0x80 byte and then zeros up to the 16-byte block. When the
        // input is already a whole number of blocks, it adds a full block.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(tmpCBCBlockCipher, encryptionPadding);
        cipher.init(true, key);

        int headerSize = mHeader.getHeaderSize();
        // Everything after the header is encrypted, the integrity value included, so the payload
        // must be at least headerSize long. For example, a 4000-byte payload with a 100-byte
        // header gives 4032 - 100 = 3932 bytes; padding rounds this up to 3936, for a 4036-byte
        // result.
        int cipherPayLoadLength = payLoadHash.length - headerSize;
        protectedPayLoad = new byte[headerSize + cipher.getOutputSize(cipherPayLoadLength)];
        System.arraycopy(payLoadHash, 0, protectedPayLoad, 0, headerSize); // store header unencrypted

        try {
            // Output starts at headerSize, so doFinal's offset adds headerSize to the count
            // processBytes already wrote.
            int outLen = cipher.processBytes( payLoadHash, headerSize, cipherPayLoadLength, protectedPayLoad, headerSize);
            outLen += cipher.doFinal( protectedPayLoad, outLen+headerSize);
            // The self-test reuses this cipher object, re-initialised for decryption, once
            // encryption has finished.
            selfTestSymmetric(cipher, key, protectedPayLoad, headerSize, payLoadHash, cipherPayLoadLength);
        } catch (CryptoException ce) {
            throw new IOException(ce);
        }
    }

    /**
     * Returns a copy of the payload followed by its plain SHA-256 digest, 32 bytes longer than the
     * payload.
     */
    private byte[] doHashIntegrity() {
        int payLoadLength = payLoad.length;
        SHA256Digest digest = new SHA256Digest();
        byte[] payLoadHash  = new byte[payLoadLength + digest.getDigestSize()];
        System.arraycopy( payLoad, 0, payLoadHash, 0, payLoadLength );
        digest.update( payLoadHash, 0, payLoadLength );
        digest.doFinal( payLoadHash, payLoadLength );
        return payLoadHash;
    }

    /**
     * Same layout as doHashIntegrity, but the trailing 32 bytes are the HMAC-SHA256 of the payload
     * under the AES key.
     */
    private byte[] doHMACIntegrity(KeyParameter key) {
        int payLoadLength = payLoad.length;
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(key);
        byte[] payLoadHash  = new byte[payLoadLength + hmac.getMacSize()];
        System.arraycopy( payLoad, 0, payLoadHash, 0, payLoadLength );
        hmac.update( payLoadHash, 0, payLoadLength );
        hmac.doFinal( payLoadHash, payLoadLength );
        return payLoadHash;
    }

    /**
     * A SecureRandom whose nextBytes copies the stored bytes into the caller's buffer, so a PSS
     * salt drawn from it is fixed and the signature repeatable. The buffer must be at least as
     * long as vals, or arraycopy throws.
     */
    private class FixedRandom extends SecureRandom
    {
        byte[] vals;

        FixedRandom(byte[] vals)
        {
            this.vals = vals;
        }

        @Override
        public void nextBytes(byte[] bytes)
        {
            System.arraycopy(vals, 0, bytes, 0, vals.length);
        }
    }

    /**
     * Decrypts cipherText after headerSize and compares the result with the plaintext part of
     * payLoadHash. A mismatch, bad padding or a wrong length each ends in an IOException.
     */
    private void selfTestSymmetric( PaddedBufferedBlockCipher cipher, KeyParameter key,
                                    byte[] cipherText, int headerSize, byte[] payLoadHash, int cipherPayLoadLength) throws IOException
    {
        /*
         * test encryption with the help of symmetric engine
         */

        byte[] plainTextBuf;
        try {
            // Sized to the expected plaintext. Once the padding is removed, a correct decryption
            // is exactly cipherPayLoadLength bytes.
            plainTextBuf = new byte[cipherPayLoadLength];
            cipher.init(false, key);
            int plainTextLen = cipher.processBytes( cipherText, headerSize, cipherText.length - headerSize, plainTextBuf, 0);
            plainTextLen += cipher.doFinal(plainTextBuf, plainTextLen);

            // Trims to the length actually produced, so a short decryption fails the equality test
            // instead of passing on trailing zero bytes.
            byte plainText[] = new byte[plainTextLen];
            System.arraycopy(plainTextBuf, 0, plainText, 0, plainTextLen);

            byte payLoadHashWithoutHeader[] = new byte[cipherPayLoadLength];
            System.arraycopy(payLoadHash, headerSize, payLoadHashWithoutHeader, 0, cipherPayLoadLength);

            if( !Arrays.equals( plainText, payLoadHashWithoutHeader )) {
                throw new IOException("error in encryption selfTest");
            }
        } catch (DataLengthException e) {
            throw new IOException("error in encryption selfTest", e);
        } catch (IllegalStateException e) {
            throw new IOException("error in encryption selfTest", e);
        } catch (InvalidCipherTextException e) {
            throw new IOException("error in encryption selfTest", e);
        }
    }




    /**
     * Known-answer test of the PSS signer. With a fixed salt the signature is deterministic, so it
     * must equal the stored bytes and then verify under the public key. It uses SHA-1 and the
     * salt's own length, unlike addSignature, and its local payLoad shadows the field, so the
     * image stays untouched.
     */
    public void    selfTestAsymmetric() throws IOException {

        byte[] expectedSignature = Hex.decode(
                "9074308fb598e9701b2294388e52f971faac2b60a5145af185df5287b5ed2887" +
                        "e57ce7fd44dc8634e407c8e0e4360bc226f3ec227f9d9e54638e8d31f5051215" +
                        "df6ebb9c2f9579aa77598a38f914b5b9c1bd83c4e2f9f382a0d0aa3542ffee65" +
                        "984a601bc69eb28deb27dca12c82c2d4c3f66cd500f1ff2b994d8a4e30cbb33c");
        byte[] salt = Hex.decode(
                "dee959c7e06411361420ff80185ed57f3e6776af");

        byte[] payLoad =  Hex.decode(
                "cdc87da223d786df3b45e0bbbc721326d1ee2af806cc315475cc6f0d9c66e1b6" +
                        "2371d45ce2392e1ac92844c310102f156a0d8d52c1f4c40ba3aa65095786cb76" +
                        "9757a6563ba958fed0bcc984e8b517a3d5f515b23b8a41e74aa867693f90dfb0" +
                        "61a6e86dfaaee64472c00e5f20945729cbebe77f06ce78e08f4098fba41f9d61" +
                        "93c0317e8b60d4b6084acb42d29e3808a3bc372d85e331170fcbf7cc72d0b71c" +
                        "296648b3a4d10f416295d0807aa625cab2744fd9ea8fd223c42537029828bd16" +
                        "be02546f130fd2e33b936d2676e08aed1b73318b750a0167d0");

        BigInteger modulus = new BigInteger(
                "a56e4a0e701017589a5187dc7ea841d156f2ec0e36ad52a44dfeb1e61f7ad991" +
                        "d8c51056ffedb162b4c0f283a12a88a394dff526ab7291cbb307ceabfce0b1df" +
                        "d5cd9508096d5b2b8b6df5d671ef6377c0921cb23c270a70e2598e6ff89d19f1" +
                        "05acc2d3f0cb35f29280e1386b6f64c4ef22e1e1f20d0ce8cffb2249bd9a2137",
                16);
        BigInteger privateExponent = new BigInteger(
                "33a5042a90b27d4f5451ca9bbbd0b44771a101af884340aef9885f2a4bbe92e8" +
                        "94a724ac3c568c8f97853ad07c0266c8c6a3ca0929f1e8f11231884429fc4d9a" +
                        "e55fee896a10ce707c3ed7e734e44727a39574501a532683109c2abacaba283c" +
                        "31b4bd2f53c3ee37e352cee34f9e503bd80c0622ad79c6dcee883547c6a3b325",
                16);
        BigInteger publicExponent = new BigInteger("010001", 16);

        RSAKeyParameters privateKey = new RSAKeyParameters(true, modulus, privateExponent);
        RSAKeyParameters publicKey = new RSAKeyParameters(false, modulus, publicExponent);

        PSSSigner eng = new PSSSigner(new RSAEngine(), new SHA1Digest(), new SHA1Digest(), salt.length);

        // FixedRandom returns the salt bytes, which makes the output reproducible for the
        // comparison below.
        eng.init(true, new ParametersWithRandom(privateKey, new FixedRandom(salt)));
        eng.update(payLoad, 0, payLoad.length);

        byte[] signature = null;
        try {
            signature = eng.generateSignature();
        } catch (DataLengthException e) {
            throw new IOException("signature verification failed!", e);
        } catch (CryptoException e) {
            throw new IOException("signature verification failed!", e);
        }

        // Comparing against fixed bytes catches a signer that yields different signatures. The
        // verification below then checks the public side.
        if (!Arrays.equals( expectedSignature, signature )) {
            throw new IOException("signature verification failed!");
        }

        eng.init(false, publicKey);
        eng.update(payLoad, 0, payLoad.length);
        if (!eng.verifySignature( signature )) {
            throw new IOException("signature verification failed!");
        }
    }

}
