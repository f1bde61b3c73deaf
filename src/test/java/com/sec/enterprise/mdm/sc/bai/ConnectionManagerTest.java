/*
 * Runs each Operation type through ConnectionManager.connect on a worker thread and checks the
 * fields it fills: aliases, certificate chain, card info, a signature and a decryption on the
 * wired reader, then the PIN counter, the Bluetooth reader's start-up and two connect failures.
 * Cryptographic results are checked with the JDK, using the public key from the card's own
 * certificate.
 */
package com.sec.enterprise.mdm.sc.bai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import stubs.card.VirtualCard;

public class ConnectionManagerTest extends CardTestBase {

    /**
     * Returns the same operation it was given, whose status and out fields connect has set by the
     * time await returns.
     */
    private <T extends Operation> T connect(T op) throws Exception {
        return await(background(() -> {
            ConnectionManager.getInstance(app).connect(op);
            return op;
        }));
    }

    private long verify(String pin) throws Exception {
        Operation.VerifyPinOp op = connect(new Operation.VerifyPinOp(app, pin.getBytes()));
        // A wrong PIN is still a successful operation: the card's verdict comes back in outResult,
        // which the callers compare with the CKR codes.
        assertEquals(Operation.OPERATION_SUCCESS, op.status);
        return op.outResult;
    }

    @Test
    public void wiredReaderRunsEveryCardOperation() throws Exception {
        assertArrayEquals(new String[] {"Encryption", "Identity"}, connect(new Operation.AliasesOp(app)).outAliases);

        X509Certificate cert = Utils.convertBytyeArrayToX509Cert(
                connect(new Operation.GetCertificateChainOp(app, "Identity")).outCertChain);
        assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=Identity"));

        Operation.GetCardInfo info = connect(new Operation.GetCardInfo(app));
        assertEquals("VC00001234", new String(info.outCardInfo.serialNumber));
        assertEquals("1.0", info.outCardInfo.hardwareVersion.toString());
        assertEquals(4, info.outCardInfo.ulMinPinLen);

        byte[] data = {1, 2, 3, 4, 5};
        byte[] signed = connect(new Operation.EncryptionOp(app, "Identity", data, PIN.getBytes(), true)).outEncryptedData;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypting the card's output with the certificate's public key under PKCS#1 padding must
        // give back the five input bytes, so the card used the matching private key.
        rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
        assertArrayEquals(data, rsa.doFinal(signed));

        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        byte[] sealed = rsa.doFinal(data);
        assertArrayEquals(data, connect(new Operation.DecryptionOp(app, "Identity", sealed, PIN.getBytes(), true)).outDecryptedData);
        assertNull("no card operation without the PIN",
                connect(new Operation.DecryptionOp(app, "Identity", sealed, "999999".getBytes(), true)).outDecryptedData);
    }

    @Test
    public void threeWrongPinsLockTheCardAndTheRightPinResetsTheCount() throws Exception {
        // Two misses, then the right PIN returns CKR_OK and clears them: the loop's MAX_PIN_TRIES
        // further misses are all still answered as incorrect, and only after them does the right
        // PIN get CKR_PIN_LOCKED.
        assertEquals(Operation.VerifyPinOp.CKR_PIN_INCORRECT, verify("111111"));
        assertEquals(Operation.VerifyPinOp.CKR_PIN_INCORRECT, verify("111111"));
        assertEquals(Operation.VerifyPinOp.CKR_OK, verify(PIN));
        for (int i = 0; i < VirtualCard.MAX_PIN_TRIES; i++) {
            assertEquals(Operation.VerifyPinOp.CKR_PIN_INCORRECT, verify("111111"));
        }
        assertEquals(Operation.VerifyPinOp.CKR_PIN_LOCKED, verify(PIN));
    }

    @Test
    public void bluetoothReaderIsTurnedOnAndConnectedFirst() throws Exception {
        System.setProperty("bm.reader", "bluetooth");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        // connect runs on the worker because it has to wait for Bluetooth; the test waits until
        // connect has enabled the adapter, then sends the STATE_ON broadcast that lets it go on.
        Future<Operation.AliasesOp> op = background(() -> {
            Operation.AliasesOp aliases = new Operation.AliasesOp(app);
            ConnectionManager.getInstance(app).connect(aliases);
            return aliases;
        });
        waitFor("Bluetooth turned on", adapter::isEnabled);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Operation.AliasesOp done = await(op);
        assertEquals(Operation.OPERATION_SUCCESS, done.status);
        assertArrayEquals(new String[] {"Encryption", "Identity"}, done.outAliases);
    }

    @Test
    public void noBondedReaderOrNoPcscServiceFailsToConnect() throws Exception {
        // Bluetooth is off and no STATE_ON broadcast ever comes: connect stops waiting for it.
        System.setProperty("bm.reader", "bluetooth");
        assertEquals(Operation.OPERATION_CONNECT_FAIL, connect(new Operation.AliasesOp(app)).status);

        // The wired reader with bm.pcsc.installed false must also end in OPERATION_CONNECT_FAIL.
        System.setProperty("bm.reader", "wired");
        System.setProperty("bm.pcsc.installed", "false");
        assertEquals(Operation.OPERATION_CONNECT_FAIL, connect(new Operation.AliasesOp(app)).status);
    }
}
