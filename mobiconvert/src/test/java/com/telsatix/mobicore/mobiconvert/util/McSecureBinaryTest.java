/*
 * Checks that McSecureBinary's asymmetric self test completes without throwing.
 */
package com.telsatix.mobicore.mobiconvert.util;

import org.junit.Test;

public class McSecureBinaryTest {

    @Test
    public void asymmetricSelfTestPasses() throws Exception {
        new McSecureBinary(null, null).selfTestAsymmetric();
    }
}
