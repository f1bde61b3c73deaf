/*
 * Holds a PIN in memory only as ciphertext, encrypting it at construction and decrypting it on
 * each getPin call. With both flags set to true, construction creates a fresh AES key in the
 * Android keystore under one fixed alias, deleting any earlier key there, then encrypts with
 * AES/CBC/PKCS7 and keeps the ciphertext and the generated IV. getDecryptedPin reloads that key
 * and uses the saved IV to decrypt, surfacing its failures as InvalidKeyException, which
 * PinManager treats as a reason to drop the cache. clear zeroes the stored bytes, after which
 * getPin returns null.
 */
package com.sec.enterprise.mdm.sc.bai.pin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.sec.enterprise.mdm.sc.bai.Utils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SmartCardPin {
    /**
     * Every instance shares this alias, so creating a new SmartCardPin replaces the key and only
     * the most recent instance can decrypt.
     */
    private static final String AKS_ALIAS = "aksKey";
    /**
     * Used only by the branches that run when USE_AKS_KEYSTORE is false.
     */
    private static final String PROVIDER = "BC";
    private final static boolean USE_AKS_KEYSTORE = true;
    private final static boolean ENCRYPTED_PIN = true;

    /**
     * Holds the cipher output after encryptPin; stays null if the input was empty or encryption
     * failed.
     */
    private byte[] mPin; // can be un-encrpted or enecrypted
    /**
     * Taken from the cipher at encryption; CBC decryption must use the same IV.
     */
    private byte[] encryptionIv = null;
    /**
     * Set only by encryptPin's non-keystore branch.
     */
    private SecretKey mKey = null; // secret key for decryption
    /**
     * Transformation for the non-keystore branches; the keystore branches build
     * AES/CBC/PKCS7Padding from KeyProperties instead.
     */
    private static final String ALGO = "AES/ECB/PKCS5Padding";
    private static final String TAG = "SmartCardPin";

    SmartCardPin(byte[] pin) {
        this(pin, 5);
    }

    /**
     * A null or empty pin skips both steps, leaving mPin null so getPin returns null. The key must
     * exist before encryptPin, which loads it by alias.
     */
    SmartCardPin(byte[] pin, int status) {
        // check pin is null or empty or not
        if (pin != null && pin.length > 0) {
            // generate the key
            generateKey();

            // encrypt the pin
            encryptPin(pin);
        }
    }

    /**
     * Generate the key to erypt/decrypt the PIN
     */
    void generateKey() {

        // check if we are using aks or not
        if (USE_AKS_KEYSTORE) {
            // With the flag fixed to true, this keystore key is the only key path the constructor
            // takes.
            generateAKSKey();
        }
    }

    /** Generate AKS key */
    void generateAKSKey() {
        // Failures are only logged, and the constructor still goes on to encryptPin.
        try {
            // Initialize the KeyStore
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded before use; it takes no stream or password.
            ks.load(null);
            // Any earlier key under the alias is removed so this instance gets a fresh one.
            if (ks.containsAlias(AKS_ALIAS)) {
                Utils.Log.w(TAG, "generateAKSKey already exist ");
                ks.deleteEntry(AKS_ALIAS);
            }
            KeyGenerator kgen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // CBC and PKCS7 here must match the transformation strings in encryptPin and
            // getDecryptedPin. By default the keystore also refuses a caller-chosen IV for
            // encryption, which is why encryptPin reads the IV back from the cipher.
            kgen.init(new KeyGenParameterSpec.Builder(AKS_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            kgen.generateKey();
            Utils.Log.d(TAG, "generateAKSKey generated ");

        } catch (NoSuchAlgorithmException e) {
            Utils.Log.e(TAG, "generateAKSKey NoSuchAlgorithmException ");
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            Utils.Log.e(TAG, "generateAKSKey NoSuchProviderException ");
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            Utils.Log.e(TAG, "generateAKSKey InvalidAlgorithmParameterException ");
            e.printStackTrace();
        } catch (CertificateException e) {
            Utils.Log.e(TAG, "generateAKSKey CertificateException ");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Utils.Log.e(TAG, "generateAKSKey KeyStoreException ");
            e.printStackTrace();
        } catch (IOException e) {
            Utils.Log.e(TAG, "generateAKSKey IOException ");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored, otherwise a freshly decrypted array on each call.
     */
    public byte[] getPin() throws InvalidKeyException {
        if (mPin == null) {
            Utils.Log.e(TAG, "getPin is empty");
            return null;
        }

        if (ENCRYPTED_PIN) {
            return getDecryptedPin();
        } else {
            return mPin;
        }
    }

    /**
     * Every checked failure reaches the caller as InvalidKeyException, so PinManager needs a
     * single catch to drop the cache.
     */
    byte[] getDecryptedPin() throws InvalidKeyException {

        byte[] decryptedPin = null;
        try {

            if (USE_AKS_KEYSTORE) {

                // Initialize the KeyStore
                KeyStore ks;
                ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);

                // Loads the key by alias, so it is the key the latest generateAKSKey call created.
                SecretKey key = (SecretKey) ks.getKey(AKS_ALIAS, null);
                Utils.Log.d(TAG, "getDecryptedPin got key ");
                Cipher c = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                // Reuses the IV captured in encryptPin; without it CBC would garble the first
                // block.
                c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
                        encryptionIv));

                decryptedPin = c.doFinal(mPin);
                Utils.Log.d(TAG, "getDecryptedPin done ");
            } else {
                SecretKeyFactory sk = SecretKeyFactory
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES);

                Cipher c = Cipher.getInstance(ALGO, PROVIDER);
                // Uses the key kept by encryptPin's non-keystore branch; the ALGO mode takes no
                // IV.
                c.init(Cipher.DECRYPT_MODE, mKey);
                // c.doFinal will check for padding
                decryptedPin = c.doFinal(mPin);
            }

        } catch (InvalidKeyException e) {
            Utils.Log.e(TAG, "getDecryptedPin InvalidKeyException ");
            e.printStackTrace();
            // Rethrown as is after logging; other failures below are wrapped in a new
            // InvalidKeyException named after the original exception class.
            throw e;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin NoSuchAlgorithmException ");
            throw new InvalidKeyException("NoSuchAlgorithmException");
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin NoSuchProviderException ");
            throw new InvalidKeyException("NoSuchProviderException");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin NoSuchPaddingException ");
            throw new InvalidKeyException("NoSuchPaddingException");
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin IllegalBlockSizeException ");
            throw new InvalidKeyException("IllegalBlockSizeException");
        } catch (BadPaddingException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin BadPaddingException ");
            throw new InvalidKeyException("BadPaddingException");
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin UnrecoverableKeyException ");
            throw new InvalidKeyException("UnrecoverableKeyException");
        } catch (CertificateException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin CertificateException ");
            throw new InvalidKeyException("CertificateException");
        } catch (KeyStoreException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin KeyStoreException ");
            throw new InvalidKeyException("KeyStoreException");
        } catch (IOException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin IOException ");
            throw new InvalidKeyException("IOException");
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Utils.Log.e(TAG, "getDecryptedPin InvalidAlgorithmParameterException ");
            throw new InvalidKeyException("InvalidAlgorithmParameterException");
        }

        // Only logged; the null or empty array is still returned.
        if (decryptedPin == null || decryptedPin.length == 0) {
            Utils.Log.e(TAG, "decryptedPin is empty");
        }

        return decryptedPin;
    }

    /**
     * Zeroes and drops the ciphertext and IV and drops the key reference; the keystore entry stays
     * until the next instance replaces it.
     */
    void clear() {
        // check pin is null , clean the PIN
        if (mPin != null) {
            Arrays.fill(mPin, (byte) 0);
            mPin = null;
        }
        // clean the key
        mKey = null;

        // clean the Init vector
        if (encryptionIv != null) {
            Arrays.fill(encryptionIv, (byte) 0);
            encryptionIv = null;
        }
    }

    /**
     * Fills mPin with the ciphertext, or leaves it unchanged when the input is empty or any step
     * fails.
     */
    private void encryptPin(byte[] pin) {
        if (pin == null || pin.length == 0) {
            Utils.Log.e(TAG, "encryptPin input Pin is empty");
            return;
        }

        // check if we need to encrypth the PIN or not
        if (!ENCRYPTED_PIN) {
            // no need to encrypt
            mPin = pin;
            return;
        }
        // we need to encrypth the PIN

        try {

            if (USE_AKS_KEYSTORE) {

                // Initialize the KeyStore
                KeyStore ks;
                ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Fetches the key generateAKSKey just stored under the shared alias.
                SecretKey key = (SecretKey) ks.getKey(AKS_ALIAS, null);

                Utils.Log.d(TAG, "encryptPin retrieve aks key ");
                // Now, the encrypted data can be decrypted with the
                // java.security.KeyStore
                Cipher c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                        + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                // No IV is passed, so the cipher generates one, which the next step saves for
                // decryption.
                c.init(Cipher.ENCRYPT_MODE, key);

                encryptionIv = c.getIV();

                // PKCS7 pads to whole 16-byte AES blocks, so a 4-byte or an 8-byte PIN becomes 16
                // bytes of ciphertext, and a 16-byte one becomes 32.
                mPin = c.doFinal(pin);

                Utils.Log.d(TAG, "encryptPin done ");

            } else {

                // use Class to create key from bytes
                byte[] byte_array = "KEY_PLACEHOLDER".getBytes();

                SecretKeySpec key = new SecretKeySpec(byte_array,
                        KeyProperties.KEY_ALGORITHM_AES);

                Cipher c = Cipher.getInstance(ALGO, PROVIDER);

                c.init(Cipher.ENCRYPT_MODE, key);

                mPin = c.doFinal(pin);

                // Kept so getDecryptedPin's non-keystore branch can reuse the same key.
                mKey = key;
            }

        } catch (IOException e) {
            // Each failure is only logged; mPin then keeps its earlier value, null for a new
            // instance.
            Utils.Log.e(TAG, "encryptPin IOException ");
            e.printStackTrace();
        } catch (CertificateException e) {
            Utils.Log.e(TAG, "encryptPin CertificateException ");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Utils.Log.e(TAG, "encryptPin NoSuchAlgorithmException ");
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            Utils.Log.e(TAG, "encryptPin UnrecoverableKeyException ");
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            Utils.Log.e(TAG, "encryptPin NoSuchProviderException ");
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            Utils.Log.e(TAG, "encryptPin InvalidKeyException ");
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            Utils.Log.e(TAG, "encryptPin NoSuchPaddingException ");
            e.printStackTrace();
        } catch (BadPaddingException e) {
            Utils.Log.e(TAG, "encryptPin BadPaddingException ");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Utils.Log.e(TAG, "encryptPin KeyStoreException ");
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            Utils.Log.e(TAG, "encryptPin IllegalBlockSizeException ");
            e.printStackTrace();
        }

        // Only logged; the instance is kept, and getPin will return null for it.
        if (mPin == null || mPin.length == 0) {
            Utils.Log.e(TAG, "mPin generation is failed");
        }
    }
}
