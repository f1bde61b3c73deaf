/*
 * Runs the smart-card agent service under Robolectric against a test card that CardTestBase sets
 * up. It covers listing aliases, fetching a certificate, signing and decrypting through the binder
 * interface, and decrypting through the provider's own KeyStore and Cipher. Card calls that ask
 * for a PIN start as background futures while the test thread answers the pin pad, and await then
 * collects each result. Other tests cover the saved data-encryption key, clearing the cached PIN,
 * and the nulls returned when no card is registered.
 */
package com.sec.enterprise.mdm.sc.bai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.samsung.ucs.agent.IUcsAgentService;
import com.samsung.ucs.agent.UcsAgentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

public class BaiMobileAgentServiceTest extends CardTestBase {
    private static final byte[] DATA = "data to protect".getBytes();

    /**
     * Creates a new service and wraps its binder. For an in-process binder, asInterface returns
     * the local stub, so calls run directly on the service.
     */
    private IUcsAgentService bind() {
        return IUcsAgentService.Stub.asInterface(
                Robolectric.buildService(BaiMobileAgentService.class).create().get().onBind(new Intent()));
    }

    /**
     * Parses bytes that may hold a whole chain and keeps only the first certificate.
     */
    private static X509Certificate firstCert(byte[] chain) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(chain)).iterator().next();
    }

    @Test
    public void registeredCardServesKeyStoreCipherAndPinCalls() throws Exception {
        registerCard();
        IUcsAgentService agent = bind();
        Bundle property = new Bundle();

        assertArrayEquals(new String[] {"Encryption", "Identity"}, await(background(() -> agent.saw(property))));
        X509Certificate cert = firstCert(await(background(() -> agent.getCertificateChain("Identity", property))));
        assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=Identity"));

        // sign is started in the background first because this thread answers the pin pad next.
        Future<byte[]> signature = background(() -> agent.sign("Identity", DATA, null, property));
        answerPinPad(PIN);
        // Decrypting the signature with the public key gives DATA back, which shows the card
        // applies a raw PKCS#1 private-key operation to the data itself.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
        assertArrayEquals(DATA, rsa.doFinal(await(signature)));

        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        byte[] sealed = rsa.doFinal(DATA);
        // No pin pad answer is given here, yet the decrypt still succeeds.
        assertArrayEquals(DATA, await(background(() -> agent.decrypt("Identity", sealed, null, property))));

        // A second service instance registers its own SPIs in onCreate, and the same card is then
        // reached through plain JCA calls.
        BaiMobileAgentService service = Robolectric.buildService(BaiMobileAgentService.class).create().get();
        KeyStore knox = KeyStore.getInstance("KNOX", service.getProvider());
        // A KeyStore must be loaded before getKey; the null stream reaches an engineLoad that
        // reads nothing.
        knox.load(null);
        Cipher card = Cipher.getInstance("RSA/ECB/PKCS1Padding", service.getProvider());
        card.init(Cipher.DECRYPT_MODE, knox.getKey("Identity", null));
        // sealed sits at offset 1 in an array two bytes longer, so a cipher that ignored offset or
        // length would see the extra bytes and give a different result.
        byte[] framed = new byte[sealed.length + 2];
        System.arraycopy(sealed, 0, framed, 1, sealed.length);
        assertArrayEquals("only the slice goes to the card", DATA,
                await(background(() -> card.doFinal(framed, 1, sealed.length))));

        // The correct PIN unlocks, a wrong one gives LOCKED, and verifyPassword with the wrong
        // value fails.
        assertEquals(UcsAgentService.STATE_UNLOCKED,
                await(background(() -> agent.verifyPin(PIN))).getInt(UcsAgentService.LOCK_STATE));
        assertEquals(UcsAgentService.STATE_LOCKED,
                await(background(() -> agent.verifyPin("999999"))).getInt(UcsAgentService.LOCK_STATE));
        assertEquals(UcsAgentService.API_FAILED, (int) await(background(() -> agent.verifyPassword("999999"))));

        // Status comes from storage only: a registered card reads LOCKED even after the correct
        // PIN, and 4 and 8 are the test card's stored limits.
        Bundle status = agent.getStatus();
        assertEquals(UcsAgentService.STATE_LOCKED, status.getInt(UcsAgentService.LOCK_STATE));
        assertEquals(UcsAgentService.AUTH_NUMERIC, status.getInt(UcsAgentService.AUTH_MODE));
        assertEquals(4, status.getInt(UcsAgentService.MIN_PIN_LENGTH));
        assertEquals(8, status.getInt(UcsAgentService.MAX_PIN_LENGTH));
    }

    @Test
    public void dekSurvivesSaveAndUnwrapsOnTheCard() throws Exception {
        registerCard();
        IUcsAgentService agent = bind();
        byte[] wrapped = agent.generateDek(true);
        assertArrayEquals(wrapped, agent.getDek());
        Future<byte[]> dek = background(() -> agent.unwrapDek(agent.getDek()));
        answerPinPad(PIN);
        // 32 is DEK_LENGTH, so the card returned exactly as many bytes as the random key
        // generateDek made.
        assertEquals(32, await(dek).length);
    }

    @Test
    public void userRemovedDropsTheCachedPin() throws Exception {
        registerCard();
        IUcsAgentService agent = bind();
        Future<byte[]> first = background(() -> agent.unwrapDek(agent.generateDek(false)));
        answerPinPad(PIN);
        assertEquals(32, await(first).length);

        // After the cached PIN is dropped, the next unwrap needs the pin pad again, which is why
        // answerPinPad runs a second time.
        assertEquals(UcsAgentService.API_SUCCESS, agent.notifyChange(UcsAgentService.EVENT_USER_REMOVED, null));
        // 99 matches none of the handled events.
        assertEquals(UcsAgentService.API_FAILED, agent.notifyChange(99, null));
        Future<byte[]> again = background(() -> agent.unwrapDek(agent.generateDek(false)));
        answerPinPad(PIN);
        assertEquals(32, await(again).length);
    }

    @Test
    public void withoutRegisteredCardNothingIsServed() throws Exception {
        // No registerCard call, so the service sees no registered card.
        IUcsAgentService agent = bind();
        Bundle property = new Bundle();
        assertNull(await(background(() -> agent.saw(property))));
        assertNull(await(background(() -> agent.getCertificateChain("Identity", property))));
        assertNull(await(background(() -> agent.sign("Identity", DATA, null, property))));
        assertNull(agent.generateDek(true));
        assertEquals(UcsAgentService.STATE_UNKNOWN, agent.getStatus().getInt(UcsAgentService.LOCK_STATE));
        // Even with a PIN supplied, the check fails without a registration.
        assertFalse(await(background(() -> BaiMobileAgentService.verifyRegisteredCert(PIN.getBytes(), app))));
    }
}
