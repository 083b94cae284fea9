/*
 * Command-line tool that either prints the product ID and component version values stored in a
 * MobiCore binary image, or, with -c, writes a new product ID into an output copy of an input
 * image. run picks the mode from the arguments through ArgsParser. Both modes open the image as a
 * CompressedImage and hand it to a MobiCoreImageProcessor, which reads or replaces named config
 * values. The print mode opens the image with no output file, and the config mode writes the
 * changed config back with writeBack. Errors end the process with status 1.
 */
package com.telsatix.mobicore.mobiversion;

import com.telsatix.mobicore.mobiconfig.ArgsParser;
import com.telsatix.mobicore.mobiconfig.ArgsParserException;
import com.telsatix.mobicore.mobiconfig.CompressedImage;
import com.telsatix.mobicore.mobiconfig.Image;
import com.telsatix.mobicore.mobiconfig.MobiCoreImageProcessor;

import java.nio.ByteBuffer;

public class MobiVersion {

    private static final String MOBI_VERSION_VERSION = "1.01";

    /**
     * Prints the message to stderr with a "MobiVersion: " prefix and ends the process with status
     * 1, so callers do not continue after it.
     */
    private void fatal (String error)
    {
        System.err.println("MobiVersion: " + error);
        System.exit(1);
    }

    private void showHelp()
    {
        System.out.println("MobiVersion " + MOBI_VERSION_VERSION);
        System.out.println("Usage: MobiVersion [<image>]");
        System.out.println("<image>:   MobiCore binary image.");
        System.out.println("<config-opts>");
        System.out.println("  -i,--in <in-image> -o,--out <out-image> -v,--version <PRODUCT ID> ");
        System.out.println("");
        System.out.println("  <in-image>     Input image file");
        System.out.println("  <out-image>    Configured output image file");
        System.out.println("  <PRODUCT ID>   Product ID to be used in the new image");
    }

    /**
     * Help is tested first, then -c. Any other first argument is taken as the image path to print
     * from. A parser error prints its message and the help, then exits with status 1.
     */
    public void run(final String[] args)
    {
        // With no arguments, the help is shown and the process ends with status 1.
        if (args.length < 1) {
            showHelp();
            System.exit(1);
        }
        ArgsParser ap = new ArgsParser(args);
        try {
            if (ap.tryOption("-h", "--help")) {
                ap.done();
                showHelp();
                System.exit(0);
            } else if (ap.tryOption("-c", "--config")) {
                // Will use CompressedImage implementation for configuration.
                String in = ap.getOptionArg("-i", "--in");
                String out = ap.getOptionArg("-o", "--out");
                String version = ap.getOptionArg("-v", "--version");
                doVersionConfig(in, out, version);
            } else {
                // Read version info from in image
                doVersionPrint(args[0]);
                System.exit(0);
            }
        } catch (ArgsParserException e) {
            System.err.println(e.getMessage());
            showHelp();
            System.exit(1);
        }
        return;
    }


    /**
     * Writes ver as a zero-padded 64-byte ProductId field. For example, "ABC" becomes bytes
     * 'A','B','C' followed by 61 zero bytes.
     */
    public void doVersionConfig(final String in, final String out, final String ver) {

        final Image mobicoreImage = new CompressedImage(in, out);
        if (mobicoreImage == null) {
            fatal("Failed to open " + in);
        }

        // The 63-character limit keeps at least one trailing zero byte in the 64-byte field.
        // ISO-8859-1 maps each char to exactly one byte, so the char count equals the byte count.
        if (ver.length() > 63) {
            System.err.println("New product ID must be at most 63 chars in length!");
            System.exit(1);
        }

        final MobiCoreImageProcessor processor = new MobiCoreImageProcessor(mobicoreImage, null);

        // Prepare the string to fit into the correct format
        final byte[] productId = new byte[64];
        // The array starts all zero and put writes from position 0, so the bytes after the string
        // stay zero as padding.
        final ByteBuffer productIdBuffer = ByteBuffer.wrap(productId);
        try {
            productIdBuffer.put(ver.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            System.err.println("Fatal error while converting version string!");
            showHelp();
            System.exit(1);
        }

        // Replace config value directly in the Config object
        processor.replaceConfigValue("ProductId", productId);
        // Now write back config to image
        processor.getImage().writeBack();
    }

    /**
     * Prints the product ID first, then each component value in the fixed order below.
     */
    public void doVersionPrint(final String origFilename) {

        final Image mobicoreImage = new CompressedImage(origFilename, null);
        if (mobicoreImage == null) {
            fatal("Failed to open " + origFilename);
        }

        final MobiCoreImageProcessor processor = new MobiCoreImageProcessor(mobicoreImage, null);

        processor.printConfigValue("ProductId");
        processor.printConfigValue("Mci");
        processor.printConfigValue("So");
        processor.printConfigValue("Mclf");
        processor.printConfigValue("Container");
        processor.printConfigValue("McConfig");
        processor.printConfigValue("TlApi");
        processor.printConfigValue("DrApi");
        processor.printConfigValue("TlCm");
    }

    public static void main(final String[] args) {
        final MobiVersion app = new MobiVersion();
        app.run(args);
    }

    private int m_beginVersionInfoOffset = -1;
    private int m_endVersionInfoOffset = -1;
}
