/*
 * Command-line tool that reads and rewrites the configuration area of a MobiCore image. run parses
 * the arguments and dispatches to help, configuration or dump. doConfig and doDump first ask
 * ConfigImageProcessor which config area type the image holds, then build the matching
 * MobiCoreImageProcessor or TlCmImageProcessor over the same Image. Configuration reads RSA public
 * keys from PEM files, turns them into bytes and stores them through replaceConfigValue, and only
 * then calls writeBack on the image. Errors end the process through fatal or System.exit with
 * status 1.
 */
package com.telsatix.mobicore.mobiconfig;

import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * Configuration utility program for a MobiCore system Trustlet image.
 * Vendor should use this command line tool to configure various parameters in
 * the image header.
 */

public class MobiConfig {

    /**
     * Reads the first PEM object in the file. When it is a key pair the public half is taken;
     * otherwise the object itself is cast to an RSA public key. A parse or cast failure reaches
     * the inner handler and an unreadable file reaches the outer one. Both end the process through
     * fatal, so callers never receive null.
     */
    protected RSAPublicKey getPublicKeyFromPemFile(String pemfile) {
	RSAPublicKey pubKey=null;
	try {
	    FileReader fileReader =new FileReader(pemfile);
	    // A second call, as doConfigMobiCore makes for the endorsement key, leaves the provider
	    // list unchanged, because addProvider ignores a provider that is already installed.
	    Security.addProvider(new BouncyCastleProvider());

	    PEMReader reader = new PEMReader(fileReader);
	    try {
		Object obj=reader.readObject();
		if (obj instanceof KeyPair) {
		    KeyPair myPair=(KeyPair)obj;
		    pubKey=(RSAPublicKey)myPair.getPublic();
		} else {
		    pubKey=(RSAPublicKey)obj;
		}
	    } catch (Exception e) {
		fatal ("Cannot extract public key from key file: "+pemfile);
	    } finally {
		reader.close();
	    }
	} catch (Exception e) {
	    fatal ("Cannot access key file: "+pemfile);
	}
	return pubKey;
    }


    private final static int MOBI_CONFIG_VERSION_MAJOR=3;
    private final static int MOBI_CONFIG_VERSION_MINOR=1;

    /**
     * Used when the TLCM branch of doConfig sees no --kid option. Like any KID, it must parse as a
     * long within 1 to 0xFFFFFFFF.
     */
    private final static String DEFAULT_KID="2"; // Puk.Kph.Request KID default value

    private void showHelp() {
        System.out.println("MobiConfig "+MOBI_CONFIG_VERSION_MAJOR+"."+MOBI_CONFIG_VERSION_MINOR);
        System.out.println("java -jar mobiconfig.jar <command> <options>...");
        System.out.println("");
        System.out.println("<command>");
        System.out.println("  -h, --help                  Show help");
        System.out.println("  -c, --config <config-opts>  Configuration options, see below");
        System.out.println("  -d, --dump <image>          Dump configuration settings of image and exit");
        System.out.println("  -de, --dump-endorsement <image> Dump endorsement configuration settings of image and exit");
        System.out.println("");
        System.out.println("<config-opts>");
        System.out.println("  -i,--in <in-image> -o,--out <out-image> -k,--key <keyfile> [--kid <keyid>] -ek, --ekey <ekeyfile>");
        System.out.println("");
        System.out.println("  <in-image>     Input image file");
        System.out.println("  <out-image>    Configured output image file");
        System.out.println("  <keyfile>      PEM file containing public key");
        System.out.println("  <keyid>        Puk.Kph.Request Key-ID (keyid >= 1; default:" + DEFAULT_KID + ")");
        System.out.println("  <ekeyfile>     PEM file containing endorsement server public key");        
    }

    /**
     * Dump calls pass null for out, since they never write back.
     */
    private Image openImage(String in, String out) {

        return new CompressedImage(in, out);
    }

    private void doConfig(ArgsParser ap, String in, String out, String key, String ekey) {
        Image image = openImage(in, out);
        ImageProcessor processor = null;

        ConfigImageProcessor cfg = new ConfigImageProcessor(image, null);
        // The config area type decides which options are still accepted: --ekey is required only
        // for MOBICORE, and --kid is read only for TLCM. ap.done() is called only after the last
        // option the branch may consume.
        switch (cfg.getConfigAreaType()) {
            case MOBICORE:
                ap.done();
                processor = new MobiCoreImageProcessor(image, null);
                if(ekey == null)
                	fatal("Missing required option -ek,--ekey");
                doConfigMobiCore((MobiCoreImageProcessor) processor, in, out, key, ekey);
                break;
            case TLCM:
                String kid=DEFAULT_KID;
                if (ap.tryOptionArg(null, "--kid")) {
                  	kid = ap.getLastArg();
                }
                ap.done();
                processor = new TlCmImageProcessor(image, null);
                long kidValue = 0;
                try {
                    // A non-numeric KID throws ArgsParserException, which run catches to print the
                    // message and help and exit with status 1; the range check happens later in
                    // doConfigTlcm.
                    kidValue = Long.parseLong(kid);
                } catch (NumberFormatException e) {
                    throw new ArgsParserException("Illegal KID value: " + kid);
                }
                doConfigTlcm((TlCmImageProcessor) processor,in,out,key,kidValue);
                break;
        }
        // writeBack is reached only after every replaceConfigValue call has succeeded, because
        // fatal exits instead of returning.
        processor.getImage().writeBack();
    }

    /**
     * Stores a SHA-256 digest over the vendor key and copies the endorsement key's modulus and
     * exponent into the CR area.
     */
    private void doConfigMobiCore(MobiCoreImageProcessor processor, String in, String out, String key, String ekey) {
        RSAPublicKey pubKey=getPublicKeyFromPemFile(key);
        byte[] modulus = processor.hexStringToByteArray(pubKey.getModulus().toString(16));
        byte[] publicExponent = processor.hexStringToByteArray(pubKey.getPublicExponent().toString(16));
        // The hash input is a 4-byte little-endian modulus length, the modulus bytes, a 4-byte
        // little-endian exponent length and the exponent bytes. For a 256-byte modulus and a
        // 3-byte exponent that is 4+256+4+3 = 267 bytes.
        ByteBuffer bb=ByteBuffer.allocate(4+modulus.length + 4+publicExponent.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(modulus.length);
        bb.put(modulus);
        bb.putInt(publicExponent.length);
        bb.put(publicExponent);
        byte[] hash = null;
        try {
        	MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        	sha256.update(bb.array());
        	hash = sha256.digest();
        } catch (Exception e) {
        	fatal ("SHA-256 calculation failed");
        }
        // The 32-byte digest exactly fills the 32-byte Puk.Vendor.TltSig Hash item registered by
        // MobiCoreImageProcessor.
        processor.replaceConfigValue(MobiCoreImageProcessor.CI_PUK_VENDOR_TLT_SIG_HASH, hash);
        /* For MobiCore derive endorsement configuration data from public key value */
        RSAPublicKey epubKey=getPublicKeyFromPemFile(ekey);
        byte[] emodulus = processor.hexStringToByteArray(epubKey.getModulus().toString(16));
        byte[] epublicExponent = processor.hexStringToByteArray(epubKey.getPublicExponent().toString(16));
        ByteBuffer em=ByteBuffer.allocate(emodulus.length);
        ByteBuffer ee=ByteBuffer.allocate(epublicExponent.length);
        // Byte order only affects multi-byte put calls, so these buffers hold the key bytes in the
        // order hexStringToByteArray returned them.
        em.order(ByteOrder.LITTLE_ENDIAN);
        ee.order(ByteOrder.LITTLE_ENDIAN);
        em.put(emodulus);
        ee.put(epublicExponent);

        // These items are registered as 256 and 3 bytes long in MobiCoreImageProcessor.
        processor.replaceConfigValue(MobiCoreImageProcessor.CI_ENDORSEMENT_MODULUS, em.array());
        processor.replaceConfigValue(MobiCoreImageProcessor.CI_ENDORSEMENT_EXPONENT, ee.array());
    }

    private void doConfigTlcm(TlCmImageProcessor processor, String in, String out,String key, long kid) {
    	// The KID must fit an unsigned 32-bit value and be at least 1. It is stored as 4
    	// little-endian bytes before the key file is read.
    	if(kid < 1 || kid > 0xFFFFFFFFl)
    		fatal("Illegal KID value: " + kid);
        processor.replaceConfigValue(TlCmImageProcessor.CI_PUK_KPH_REQUEST_KID, TlCmImageProcessor.unsignedIntegerToByteArrayLittle(kid));
        RSAPublicKey pubKey = getPublicKeyFromPemFile(key);
    	// Only a key whose public exponent equals PUK_KPH_REQUEST_PUBLIC_EXPONENT, that is 3, is
    	// accepted. Only the modulus goes into the image.
    	if(!pubKey.getPublicExponent().equals(TlCmImageProcessor.PUK_KPH_REQUEST_PUBLIC_EXPONENT))
    		fatal("Public modulus of Puk.Kph.Request must be \'3\'");
        byte[] modulus = processor.hexStringToByteArray(pubKey.getModulus().toString(16));
        processor.replaceConfigValue(TlCmImageProcessor.CI_PUK_KPH_REQUEST, modulus);
    }

    /**
     * Prints the configuration of an image without writing it back.
     */
    private void doDump(String imageFile, boolean endorsement) {

        Image image = openImage(imageFile, null);
        ImageProcessor processor = null;

        ConfigImageProcessor cfg = new ConfigImageProcessor(image, null);
        switch (cfg.getConfigAreaType()) {
            case MOBICORE:
                processor = new MobiCoreImageProcessor(image, null);
                // The endorsement dump runs only for a MOBICORE image whose CR area type is CRKEY,
                // and only when requested. Otherwise the normal dump runs, which also covers -de
                // on a TLCM image.
                if(cfg.getConfigCrAreaType() == ConfigAreaTypes.CRKEY && endorsement) {
                    processor.dumpEndorsementInfo();
                    return;
                }
                break;
            case TLCM:
                processor = new TlCmImageProcessor(image, null);
                break;
        }
        processor.dumpConfigInfo();
    }

    public void run(String args[]) {

        ArgsParser ap = new ArgsParser(args);
        try {
            // Commands are tried in this order, and the first match decides the path. With no
            // match, help is shown and the exit status is 1.
            if (ap.tryOption("-h", "--help")) {
            	ap.done();
                /* Show help */
                showHelp();
                // Help exits with status 0; every other explicit exit in this class uses status 1.
                System.exit(0);

            } else if (ap.tryOption("-c", "--config")) {
                String in = ap.getOptionArg("-i", "--in");
                String out = ap.getOptionArg("-o", "--out");
                String key = ap.getOptionArg("-k", "--key");
                String ekey = null;
                // --ekey is optional at parse time; doConfig rejects its absence only for MOBICORE
                // images.
                if(ap.tryOptionArg("-ek", "--ekey"))
                    ekey = ap.getLastArg();
                doConfig(ap, in, out, key, ekey);

            } else if (ap.tryOptionArg("-d", "--dump")) {

                String imageFile = ap.getLastArg();
                ap.done();
                doDump(imageFile, false);
            } else if (ap.tryOptionArg("-de", "--dump-endorsement")) {

                String imageFile = ap.getLastArg();
                ap.done();
                doDump(imageFile, true);
            } else {
                /* Show help */
                showHelp();
                System.exit(1);
            }
        } catch (ArgsParserException e) {
            // Argument errors, including a non-numeric KID, print their message and the help text
            // and exit with status 1.
            System.err.println(e.getMessage());
            showHelp();
            System.exit(1);
        }
    }

    public static void main(String args[]) {

        new MobiConfig().run(args);
    }

    /**
     * Prints the message to standard error and ends the process with status 1. Callers rely on it
     * not returning, for example after a failed key read.
     */
    protected void fatal(String error) {
        System.err.println("MobiConfig: " + error);
        System.exit(1);
    }
}
