/*
 * Tests the MobiVersion command-line tool by writing a generated MobiCore image into a per-test
 * temporary folder, running the tool through TestImages.run and checking its exit code, standard
 * output and error text. Each test's helper calls share that folder, so each image call rewrites
 * the same in.img file.
 */
package com.telsatix.mobicore.mobiversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telsatix.mobicore.mobiconfig.TestImages;
import com.telsatix.mobicore.mobiconfig.TestImages.Result;

public class MobiVersionTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Returns the written image's path so it can be passed straight to the tool as an argument.
     */
    private String image(final String productId) throws Exception {
        final File f = new File(m_tmp.getRoot(), "in.img");
        Files.write(f.toPath(), TestImages.mobiCoreImage(2, productId));
        return f.getPath();
    }

    private Result run(final String... args) throws Exception {
        return TestImages.run(m_tmp.getRoot(), MobiVersion.class, args);
    }

    @Test
    public void helpExitsZero() throws Exception {
        final Result r = run("-h");
        assertEquals(0, r.m_exit);
        assertTrue(r.m_out.startsWith("MobiVersion 1.01\nUsage: MobiVersion [<image>]"));
    }

    @Test
    public void printsProductIdAndVersions() throws Exception {
        final Result r = run(image("PRODUCT-42"));
        assertEquals(0, r.m_exit);
        assertEquals("ProductId:PRODUCT-42\nMci:10.0\nSo:11.1\nMclf:12.2\nContainer:13.3\nMcConfig:14.4\n"
                + "TlApi:15.5\nDrApi:16.6\nTlCm:17.7\n", r.m_out);
    }

    @Test
    public void setsProductIdOfAtMost63Chars() throws Exception {
        final File out = new File(m_tmp.getRoot(), "out.img");
        final char[] id = new char[63];
        Arrays.fill(id, 'A');
        assertEquals(0, run("-c", "-i", image("OLD-PRODUCT-ID"), "-o", out.getPath(), "-v", new String(id)).m_exit);
        // The product ID field is 64 bytes from MC_PRODUCT_ID_OFS; the expected value is 63 'A'
        // bytes plus one zero byte, because Arrays.copyOf pads to 64 with zeros.
        final byte[] field = Arrays.copyOfRange(Files.readAllBytes(out.toPath()), TestImages.MC_PRODUCT_ID_OFS, TestImages.MC_PRODUCT_ID_OFS + 64);
        assertArrayEquals(Arrays.copyOf(new String(id).getBytes(), 64), field);

        final File out2 = new File(m_tmp.getRoot(), "out2.img");
        // Sixty-four characters exceed the limit by one, so the tool must fail with exit code 1
        // and not create the output file.
        final Result r = run("-c", "-i", image("OLD"), "-o", out2.getPath(), "-v", new String(id) + "A");
        assertEquals(1, r.m_exit);
        assertTrue(r.m_err.contains("New product ID must be at most 63 chars in length!"));
        assertTrue(!out2.exists());
    }
}
