/*
 * Runs a credential-storage agent service backed by a registered smart card. onCreate adds a KNOX
 * KeyStore and an RSA PKCS#1 Cipher to the agent provider. Each PIN, challenge and unwrap call
 * builds an Operation, hands it to ConnectionManager.connect, and reads the status and output
 * fields afterwards. Registration and the signature certificate come from SmartCardStorage, and
 * the cached PIN lives in PinManager, which some notifyChange events clear. A wrapped
 * data-encryption key can be kept in private preferences, while plugin and package settings sit in
 * in-memory maps guarded by the instance lock.
 */
package com.sec.enterprise.mdm.sc.bai;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.ucs.agent.UcsAgentService;
import com.sec.enterprise.knox.ucm.plugin.agent.UcmAgentProviderImpl;
import com.sec.enterprise.mdm.sc.bai.jce.BaiCipherSpi;
import com.sec.enterprise.mdm.sc.bai.jce.BaiKeystoreSpi;
import com.sec.enterprise.mdm.sc.bai.pin.PinManager;
import com.sec.smartcard.pinservice.SmartCardInfo;
import com.sec.smartcard.pinservice.SmartCardStorage;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Credential-storage agent whose key store and cipher run on the registered smart card.
 */
public class BaiMobileAgentService extends UcsAgentService {
    private static final String TAG = "BaiMobileAgentService";
    private static final String PREFS_NAME = "BaiMobileAgent";
    private static final String PREF_DEK = "wrappedDek";
    /**
     * The same transformation names the provider's cipher service and the software RSA checks made
     * against the certificate's public key.
     */
    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";
    /**
     * Sizes in bytes of the random values made here: the data-encryption key, the card challenge
     * and the keyguard password.
     */
    private static final int DEK_LENGTH = 32;
    private static final int CHALLENGE_LENGTH = 32;
    private static final int KEYGUARD_PASSWORD_LENGTH = 32;

    /**
     * Plugin settings keyed by admin id. They are held only in memory, so they are lost when the
     * service instance is recreated.
     */
    private final Map<Integer, Bundle> mPluginConfigurations = new HashMap<Integer, Bundle>();
    /**
     * Package settings keyed "<adminUid>/<targetPackage>": uid 1000 and package a.b give
     * "1000/a.b". The calling package is not part of the key.
     */
    private final Map<String, Bundle> mPackageSettings = new HashMap<String, Bundle>();

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        // The cast requires the base service's provider to be a UcmAgentProviderImpl, since addSpi
        // exists only there.
        UcmAgentProviderImpl provider = (UcmAgentProviderImpl) getProvider();
        // Both factories capture this application context and pass it to every SPI they create.
        // Each KeyStore.getInstance("KNOX", provider) call gets a new BaiKeystoreSpi.
        provider.addSpi("KeyStore", "KNOX", new UcmAgentProviderImpl.SpiFactory() {
            public Object newSpi(String algorithm) {
                return new BaiKeystoreSpi(context);
            }
        });
        // The cipher is registered under the full transformation, so a lookup must ask for exactly
        // RSA_PKCS1, and the SPI is given that name.
        provider.addSpi("Cipher", RSA_PKCS1, new UcmAgentProviderImpl.SpiFactory() {
            public Object newSpi(String algorithm) throws GeneralSecurityException {
                return new BaiCipherSpi(algorithm, context);
            }
        });
    }

    /** The registered card's digital-signature alias, or null when no card is registered. */
    private static String registeredAlias(Context context) {
        // Checked first, so the storage singleton is asked for the signature alias only when a
        // card is registered.
        if (!SmartCardStorage.isAnyCardRegistered(context)) {
            return null;
        }
        return SmartCardStorage.getInstance(context).getDigitalSignatureCert();
    }

    /**
     * True only when a card is registered and the card in the reader proves, with this pin, that it
     * holds the registered key: a fresh challenge encrypted on the card must come back through the
     * stored certificate's public key.
     */
    public static boolean verifyRegisteredCert(byte[] pin, Context context) {
        String alias = registeredAlias(context);
        X509Certificate cert = SmartCardStorage.getInstance(context).getCertificate(alias);
        if (pin == null || cert == null) {
            Utils.Log.d(TAG, "verifyRegisteredCert: no pin or no registered card");
            return false;
        }
        // A new random challenge on each call means an answer recorded from an earlier call would
        // not match.
        byte[] challenge = new byte[CHALLENGE_LENGTH];
        new SecureRandom().nextBytes(challenge);
        // The card encrypts the challenge with the key under alias, unlocked with the given pin.
        Operation.EncryptionOp op = new Operation.EncryptionOp(context, alias, challenge, pin, true);
        ConnectionManager.getInstance(context).connect(op);
        // The result fields are read as soon as connect returns, so connect must have finished the
        // operation by then.
        if (op.status != Operation.OPERATION_SUCCESS || op.outEncryptedData == null) {
            Utils.Log.e(TAG, "verifyRegisteredCert: card operation failed " + op.status);
            return false;
        }
        try {
            // Software RSA with the certificate's public key undoes the card's step. If the card's
            // key does not pair with the certificate, doFinal either throws or returns bytes
            // unequal to the challenge, and either way the result is false.
            Cipher rsa = Cipher.getInstance(RSA_PKCS1);
            rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
            return Arrays.equals(challenge, rsa.doFinal(op.outEncryptedData));
        } catch (GeneralSecurityException e) {
            Utils.Log.e(TAG, "verifyRegisteredCert: card key does not match " + e);
            return false;
        }
    }

    /**
     * A null pin is passed on as null bytes. Otherwise String.getBytes encodes with the platform
     * default charset.
     */
    private Operation.VerifyPinOp verifyOnCard(String pin) {
        Operation.VerifyPinOp op = new Operation.VerifyPinOp(getApplicationContext(),
                pin == null ? null : pin.getBytes());
        ConnectionManager.getInstance(getApplicationContext()).connect(op);
        return op;
    }

    @Override
    public Bundle verifyPin(String pin) {
        Operation.VerifyPinOp op = verifyOnCard(pin);
        // If the operation did not succeed the state is STATE_UNKNOWN. CKR_OK gives STATE_UNLOCKED
        // and CKR_PIN_LOCKED gives STATE_BLOCKED. Any other card result, such as a wrong pin,
        // gives STATE_LOCKED.
        int state;
        if (op.status != Operation.OPERATION_SUCCESS) {
            state = STATE_UNKNOWN;
        } else if (op.outResult == Operation.VerifyPinOp.CKR_OK) {
            state = STATE_UNLOCKED;
        } else if (op.outResult == Operation.VerifyPinOp.CKR_PIN_LOCKED) {
            state = STATE_BLOCKED;
        } else {
            state = STATE_LOCKED;
        }
        Bundle result = new Bundle();
        result.putInt(LOCK_STATE, state);
        return result;
    }

    @Override
    public int verifyPassword(String password) {
        Operation.VerifyPinOp op = verifyOnCard(password);
        // Same card check as verifyPin, reduced to API_SUCCESS only when the operation succeeded
        // and returned CKR_OK.
        return (op.status == Operation.OPERATION_SUCCESS && op.outResult == Operation.VerifyPinOp.CKR_OK)
                ? API_SUCCESS : API_FAILED;
    }

    /** The card has no PUK operation. */
    @Override
    public Bundle verifyPuk(String puk, String temPassword) {
        // Signals failure through the API_RESULT key rather than a lock state.
        Bundle result = new Bundle();
        result.putInt(API_RESULT, API_FAILED);
        return result;
    }

    @Override
    public Bundle getStatus() {
        Bundle status = new Bundle();
        boolean registered = SmartCardStorage.isAnyCardRegistered(getApplicationContext());
        // A registered card is reported as LOCKED without asking the card, even after a correct
        // PIN.
        status.putInt(LOCK_STATE, registered ? STATE_LOCKED : STATE_UNKNOWN);
        status.putInt(AUTH_MODE, AUTH_NUMERIC);
        if (registered) {
            // The PIN length limits come from the CardInfo stored at registration. They are left
            // out when the deserialized object is null.
            ContentValues values = SmartCardStorage.getInstance(getApplicationContext())
                    .get("SMRegistration", new String[] {"CardInfo"}, null);
            SmartCardInfo info = (SmartCardInfo) SmartCardStorage.deserializeObject(values.getAsByteArray("CardInfo"));
            if (info != null) {
                // The stored long lengths are cast to int, giving 4 and 8 for the test card.
                status.putInt(MIN_PIN_LENGTH, (int) info.MinimumPinLength);
                status.putInt(MAX_PIN_LENGTH, (int) info.MaximumPinLength);
            }
        }
        return status;
    }

    @Override
    public int notifyChange(int type, Bundle args) {
        Utils.Log.d(TAG, "notifyChange " + type);
        // Plugin unmanaged, user removed and license expired clear the cached PIN, so the next
        // card operation needs the PIN again. Uninstall and license renewal are acknowledged with
        // no action. Any other type, such as 99, gives API_FAILED.
        switch (type) {
            case EVENT_PLUGIN_UNMANAGED:
            case EVENT_USER_REMOVED:
            case EVENT_ADMIN_LICENSE_EXPIRED:
                PinManager.getInstance(getApplicationContext()).clearCachePin();
                return API_SUCCESS;
            case EVENT_PACKAGE_UNINSTALL:
            case EVENT_ADMIN_LICENSE_RENEWED:
                return API_SUCCESS;
            default:
                return API_FAILED;
        }
    }

    @Override
    public synchronized int configureCredentialStoragePlugin(int admin, Bundle settings, int version) {
        // Replaces any earlier settings for the same admin; version is not stored.
        mPluginConfigurations.put(admin, settings);
        return API_SUCCESS;
    }

    @Override
    public synchronized Bundle getCredentialStoragePluginConfiguration(int admin) {
        return mPluginConfigurations.get(admin);
    }

    @Override
    public synchronized int setPackageSetting(int adminUid, String callingPackage, String targetPackage,
            Bundle resetPackageInfo) {
        // Replaces any bundle stored earlier for the same admin and target package.
        mPackageSettings.put(adminUid + "/" + targetPackage, resetPackageInfo);
        return API_SUCCESS;
    }

    @Override
    public synchronized Bundle getPackageSetting(int adminUid, String callingPackage, String targetPackage,
            Bundle getPackageInfo) {
        return mPackageSettings.get(adminUid + "/" + targetPackage);
    }

    /** A fresh key wrapped with the registered certificate's public key; kept when save is set. */
    @Override
    public byte[] generateDek(boolean save) {
        Context context = getApplicationContext();
        X509Certificate cert = SmartCardStorage.getInstance(context).getCertificate(registeredAlias(context));
        if (cert == null) {
            Utils.Log.e(TAG, "generateDek: no registered card");
            return null;
        }
        // The plain key is not returned, only its RSA-wrapped form. The finally block zeroes the
        // plain bytes on success and on failure alike.
        byte[] dek = new byte[DEK_LENGTH];
        new SecureRandom().nextBytes(dek);
        try {
            Cipher rsa = Cipher.getInstance(RSA_PKCS1);
            rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            // The wrapped length is the certificate key's modulus size, for example 256 bytes for
            // a 2048-bit key, not DEK_LENGTH.
            byte[] wrapped = rsa.doFinal(dek);
            if (save) {
                // Stored as Base64 without line breaks. apply writes to disk in the background,
                // and getDek reads this same key back.
                prefs().edit().putString(PREF_DEK, Base64.encodeToString(wrapped, Base64.NO_WRAP)).apply();
            }
            return wrapped;
        } catch (GeneralSecurityException e) {
            Utils.Log.e(TAG, "generateDek failed " + e);
            return null;
        } finally {
            Arrays.fill(dek, (byte) 0);
        }
    }

    @Override
    public byte[] getDek() {
        String wrapped = prefs().getString(PREF_DEK, null);
        // Null when generateDek was never called with save set; each later save overwrites the
        // stored value.
        return wrapped == null ? null : Base64.decode(wrapped, Base64.NO_WRAP);
    }

    /** Unwraps on the card with the registered alias and the user's PIN. */
    @Override
    public byte[] unwrapDek(byte[] dekWrapped) {
        Context context = getApplicationContext();
        String alias = registeredAlias(context);
        // The PIN is requested only when a card is registered. A null PIN from either cause ends
        // the call with null before the card is used.
        byte[] pin = alias == null ? null : PinManager.getInstance(context).getPin();
        if (pin == null) {
            return null;
        }
        // The card decrypts under the registered alias with the PIN. On success this yields the
        // raw key, 32 bytes for a key from generateDek, and on any failed status null.
        Operation.DecryptionOp op = new Operation.DecryptionOp(context, alias, dekWrapped, pin, true);
        ConnectionManager.getInstance(context).connect(op);
        return op.status == Operation.OPERATION_SUCCESS ? op.outDecryptedData : null;
    }

    @Override
    public byte[] generateKeyguardPassword() {
        // Raw random bytes, not text. Nothing is stored, so each call gives a new value.
        byte[] password = new byte[KEYGUARD_PASSWORD_LENGTH];
        new SecureRandom().nextBytes(password);
        return password;
    }

    private SharedPreferences prefs() {
        // Private-mode preferences file that holds the saved wrapped key.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
