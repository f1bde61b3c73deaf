/*
 * Checks that the certificate cache starts disabled, fills from the card on a worker thread with
 * both aliases and the Identity chain, refuses a second non-forced refresh once populated and is
 * empty after clearCache.
 */
package com.sec.enterprise.mdm.sc.bai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class CertificateCacheTest extends CardTestBase {

    @Test
    public void refreshReadsTheCardAndClearEmptiesTheCache() throws Exception {
        CertificateCache cache = CertificateCache.getInstance(app);
        assertFalse(CertificateCache.isCacheEnabled());
        assertTrue(await(background(() -> cache.refreshCertCache(true))));
        String[] aliases = cache.aliasesFromCache();
        Arrays.sort(aliases);
        // Sorted first, so the check does not depend on the order the aliases come back in.
        assertArrayEquals(new String[] {"Encryption", "Identity"}, aliases);
        assertTrue(Utils.convertBytyeArrayToX509Cert(cache.getCertificateChainFromCache("Identity"))
                .getSubjectX500Principal().getName().startsWith("CN=Identity"));
        assertNull(cache.getCertificateChainFromCache("Unknown"));
        assertFalse("a populated cache is not refreshed again", cache.refreshCertCache(false));

        cache.clearCache();
        assertTrue(cache.isCacheEmpty());
    }
}
