package com.samsung.ucs.agent;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.ucs.keystore.KeyGenParameterSpec;
import com.samsung.ucs.keystore.KeyParameter;
import com.samsung.ucs.keystore.KeyStoreParameter;
import com.samsung.ucs.service.Cipher;
import com.samsung.ucs.service.KeyPairGenerator;
import com.samsung.ucs.service.KeyStore;
import com.samsung.ucs.service.SecureRandom;
import com.sec.enterprise.knox.ucm.plugin.agent.UcmAgentProviderImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore.Entry;
import java.security.KeyStore.LoadStoreParameter;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public abstract class UcsAgentService extends Service {
    private static final String TAG = "UcsAgentService";
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_UNLOCKED = 131;
    public static final int STATE_LOCKED = 132;
    public static final int STATE_BLOCKED = 133;

    public static final int AUTH_UNKNOWN = -1;
    public static final int AUTH_NUMERIC = 0;
    public static final int AUTH_ALPHA_NUMERIC = 1;

    public static final int ALLOW_ALL = 1;
    public static final int BLOCK_ALL = 2;
    public static final int PARTIALLY = 3;

    public static final int API_FAILED = -1;
    public static final int API_SUCCESS = 0;

    public static String ALLOWED_PACKAGES = "allowed_packages";
    public static final String INTENT_UCS_PLUGIN_STATUS = "com.samsung.knox.usc.plugin.CONFIG_STATUS";

    public static final String LOCK_STATE = "state";
    public static final String REMAIN_COUNT = "remainCnt";
    public static final String MIN_PIN_LENGTH = "minPinLength";
    public static final String MAX_PIN_LENGTH = "maxPinLength";
    public static final String MIN_PUK_LENGTH = "minPukLength";
    public static final String MAX_PUK_LENGTH = "maxPukLength";

    public static final String ALIASES = "aliases";
    public static final String CS_NAME = "csName";
    public static final String API_RESULT = "api_result";
    public static final String REQUEST_ID = "request_id";
    public static final String STATUS_CODE = "status_code";
    public static final String AUTH_MODE = "authMode";
    public static final String AUTH_MAX_COUNT = "maxAuthCnt";

    public static final String PACKAGE_UID = "packageUid";
    public static final String PACKAGE_ACCESS_TYPE = "package_access_type";
    public static final String ADMIN_UID = "adminUid";
    public static final String USER_ID = "userId";

    public static final int EVENT_PLUGIN_UNMANAGED = 10;
    public static final int EVENT_USER_REMOVED = 11;
    public static final int EVENT_PACKAGE_UNINSTALL = 12;
    public static final int EVENT_ADMIN_LICENSE_EXPIRED = 13;
    public static final int EVENT_ADMIN_LICENSE_RENEWED = 14;

    private Provider mProvider = new UcmAgentProviderImpl();

    protected static class UcsAgentLoadParameter implements LoadStoreParameter {
        KeyStoreParameter param;

        protected UcsAgentLoadParameter(int userId, int flags, Bundle extraParams) {
            param = new KeyStoreParameter(userId, flags, extraParams);
        }

        @Override
        public ProtectionParameter getProtectionParameter() {
            return param;
        }
    }

    private final class UcsAgentServiceWrapper extends IUcsAgentService.Stub {

        /**
         * Gets an UMS object from the specific alias key entry
         *
         * @param alias
         *            Entry alias
         * @param property
         *            User id, flags and extra arguments
         * @return byte [] byte array of certificate chain contains {UserCert,
         *         CACert, rootCert ...}
         */
        @Override
        public byte[] getCertificateChain(String alias, Bundle property) throws RemoteException {
            return UcsAgentService.this.getCertificateChain(alias, property);
        }

        /**
         * Sign data with algorithm using the specific key entry
         *
         * @param alias
         *            Entry alias
         * @param data
         *            Data to be signed
         * @param algo
         *            Algorithm (ignored)
         * @param property
         *            User id, flags and extra arguments
         *
         * @return byte [] The signature
         */
        @Override
        public byte[] sign(String alias, byte[] data, String algo, Bundle property)
                throws RemoteException {
            return UcsAgentService.this.encrypt(alias, data, property);
        }

        /**
         * Decrypts the given enrypted content
         *
         * @param alias
         *            Entry alias
         * @param data
         *            Encrypted data
         * @param algo
         *            Algorithm (ignored)
         * @param extraParams
         *            User id, flags and extra arguments
         * @return byte [] The plain text
         */
        @Override
        public byte[] decrypt(String alias, byte[] data, String algo, Bundle extraParams)
                throws RemoteException {
            return UcsAgentService.this.decrypt(alias, data, extraParams);
        }

        /**
         * Setting the certificate chain is not supported.
         *
         * @param alias
         *            Entry alias
         * @param certChain
         *            Certificate list
         * @param property
         *            User id, flags and extra arguments
         * @return always false
         */
        @Override
        public boolean setCertificateChain(String alias, byte[] certChain, Bundle property)
                throws RemoteException {
            Log.d(TAG, "Not Supported");
            return false;
        }

        /**
         * Deletes the entry with the given alias
         *
         * @param alias
         *            Entry alias
         * @param property
         *            User id, flags and extra arguments
         * @return true on success, false on failure
         */
        @Override
        public boolean delete(String alias, Bundle property) throws RemoteException {
            return UcsAgentService.this.deleteKey(alias, property);
        }

        /**
         * Resetting the keystore for a user is not supported.
         *
         * @param userId
         *            User id
         * @return always false
         */
        @Override
        public boolean resetUser(int userId) throws RemoteException {
            return false;
        }

        /**
         * Resetting the keystore for a uid is not supported.
         *
         * @param uid
         *            Uid request to Keystore
         * @return always false
         */
        @Override
        public boolean resetUid(int uid) throws RemoteException {
            return false;
        }

        /**
         * Alias lookup is not supported.
         *
         * @param alias
         *            Entry alias
         * @param keyType
         *            Type of the entry
         * @param userId
         *            User id
         * @return always false
         */
        @Override
        public boolean containsAlias(String alias, int keyType, int userId)
                throws RemoteException {
            return false;
        }

        /**
         * KeyChain Wrapper Command data; not handled by the agent.
         *
         * @param command
         *            command id
         * @param inputData
         *            data
         * @param fd
         *            calling uid
         * @return always null
         */
        @Override
        public byte[] processCommand(byte[] command, Bundle inputData, int fd)
                throws RemoteException {
            return null;
        }

        /**
         * Generate a keypair in the keystore and return exported public keyblob
         *
         * @param alias
         *            Entry alias
         * @param algo
         *            Algorithm
         * @param keySize
         *            key size
         * @param extraParams
         *            User id, flags and extra arguments
         * @return byte [] The public key blob
         */
        @Override
        public byte[] generateKeyPair(String alias, String algo, int keySize,
                Bundle extraParams) throws RemoteException {

            int uid = extraParams.getInt("callerUid");
            KeyGenParameterSpec spec = new KeyGenParameterSpec(alias, keySize, uid, false, 1,
                    uid, algo,
                    extraParams != null ? extraParams.getBundle("extraArgs") : null);
            return UcsAgentService.this.generateKeyPair(spec, extraParams);
        }

        /**
         * Import a keypair from an input keyblob
         * <p>
         * This is specifically for reestablishing keypairs that have been
         * generated with keystore.
         *
         * @param alias
         *            Key alias
         * @param keyBlob
         *            Private key blob
         * @param certChain
         *            Certificate list
         * @param property
         *            User id, flags and extra arguments
         * @return true on success, false on failure
         */
        @Override
        public boolean importKeyPair(String alias, byte[] keyBlob, byte[] certChain, Bundle property)
                throws RemoteException {
            KeyParameter keyParam = new KeyParameter(-1, false, (property != null) ? property
                    .getBundle("extraArgs") : null);
            return UcsAgentService.this.importKeyPair(alias, keyBlob, certChain, keyParam, property);
        }

        /**
         * Generate a secure random bytes
         *
         * @param numbytes
         *            number of bytes to be generate
         * @param seeds
         *            seeds bytes (ignored)
         * @param property
         *            User id, flags and extra arguments
         *
         * @return the random bytes, or null on failure
         */
        @Override
        public byte[] generateSecureRandom(int numbytes, byte[] seeds, Bundle property)
                throws RemoteException {
            return UcsAgentService.this.generateSecureRandom(numbytes, property);
        }

        @Override
        public Bundle verifyPin(String password) throws RemoteException {
            return UcsAgentService.this.verifyPin(password);
        }

        @Override
        public Bundle verifyPuk(String puk, String password) throws RemoteException {
            return UcsAgentService.this.verifyPuk(puk, password);
        }

        @Override
        public int verifyPassword(String password) throws RemoteException {
            return UcsAgentService.this.verifyPassword(password);
        }

        @Override
        public Bundle getStatus() throws RemoteException {
            return UcsAgentService.this.getStatus();
        }

        @Override
        public int notifyChange(int type, Bundle bundle) throws RemoteException {
            return UcsAgentService.this.notifyChange(type, bundle);
        }

        @Override
        public int configureCredentialStoragePlugin(int adminUid, Bundle config, int ver)
                throws RemoteException {
            return UcsAgentService.this.configureCredentialStoragePlugin(adminUid, config, ver);
        }

        @Override
        public Bundle getCredentialStoragePluginConfiguration(int adminUid)
                throws RemoteException {
            return UcsAgentService.this.getCredentialStoragePluginConfiguration(adminUid);
        }

        @Override
        public int setPackageSetting(int adminUid, String callingPackage,
                String targetPackage, Bundle config) throws RemoteException {
            return UcsAgentService.this.setPackageSetting(adminUid, callingPackage, targetPackage, config);
        }


        @Override
        public Bundle getPackageSetting(int adminUid, String callingPackage,
                String targetPackage, Bundle config) throws RemoteException {
            return UcsAgentService.this.getPackageSetting(adminUid, callingPackage, targetPackage, config);
        }

        @Override
        public byte[] generateDek(boolean reEncrypt) throws RemoteException {
            return UcsAgentService.this.generateDek(reEncrypt);
        }

        @Override
        public byte[] getDek() throws RemoteException {
            return UcsAgentService.this.getDek();
        }

        @Override
        public byte[] unwrapDek(byte[] dek) throws RemoteException {
            return UcsAgentService.this.unwrapDek(dek);
        }

        @Override
        public String[] saw(Bundle property) throws RemoteException {
            return UcsAgentService.this.saw(property);
        }

        public byte[] generateKeyguardPassword() throws RemoteException {
            return UcsAgentService.this.generateKeyguardPassword();
        }
    }

    public UcsAgentService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Gets an UMS object from the specific alias key entry
     *
     * @param alias
     *            Entry alias
     * @param property
     *            User id, flags and extra arguments
     * @return byte [] byte array of certificate chain contains {UserCert,
     *         CACert, rootCert ...}
     */
    private final byte[] getCertificateChain(String alias, Bundle property) {

        byte[] encodedCertList = null;

        Log.d(TAG, "getCertificateChain " + alias + ",uid:" + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        try {
            KeyStore ks = KeyStore.getInstance("KNOX", mProvider);

            if (ks != null) {

                ks.setProperty(property);

                UcsAgentLoadParameter loadParam = new UcsAgentLoadParameter(property
                        .getInt("ownerUid"), property.getInt("resource"),
                        property.getBundle("extraArgs"));

                ks.load(loadParam);

                Certificate[] certList = ks.getCertificateChain(alias);
                if ((certList == null) || (certList.length == 0)) {
                    Log.d(TAG, "getCertificateChain empty");
                } else {

                    ByteArrayOutputStream cert_stream = new ByteArrayOutputStream();

                    for (Certificate cert : certList) {
                        cert_stream.write(cert.getEncoded());
                    }

                    encodedCertList = cert_stream.toByteArray();
                }
            } else {
                Log.d(TAG, "Cannot getting Keystore Instance");
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodedCertList;
    }

    /**
     * Lists the aliases of the key store
     *
     * @param property
     *            User id, flags and extra arguments
     * @return the aliases, or null on failure
     */
    private final String[] saw(Bundle property) {
        Log.d(TAG, "saw uid:" + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        try {
            KeyStore ks = KeyStore.getInstance("KNOX", mProvider);

            if (ks == null) {
                Log.d(TAG, "Cannot getting Keystore Instance");
                return null;
            }

            ks.setProperty(property);

            UcsAgentLoadParameter loadParam = new UcsAgentLoadParameter(property
                    .getInt("ownerUid"), property.getInt("resource"),
                    property.getBundle("extraArgs"));

            ks.load(loadParam);

            Enumeration<String> aliases = ks.aliases();
            if (aliases != null) {
                ArrayList<String> aliasList = new ArrayList<String>();
                while (aliases.hasMoreElements()) {
                    aliasList.add(aliases.nextElement());
                }
                return aliasList.toArray(new String[aliasList.size()]);
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sign data using the specific key entry
     *
     * @param alias
     *            Entry alias
     * @param data
     *            Data to be signed
     * @param property
     *            User id, flags and extra arguments
     *
     * @return byte [] The signature
     */
    private final byte[] encrypt(String alias, byte[] data, Bundle property) {
        byte[] retval = null;

        Log.d(TAG, "encrypt " + alias + ",uid: " + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        if (data != null)
            Log.d(TAG, "data length " + data.length);

        try {
            KeyStore ks = KeyStore.getInstance("KNOX", mProvider);

            if (ks != null) {

                ks.setProperty(property);

                UcsAgentLoadParameter loadParam = new UcsAgentLoadParameter(property
                        .getInt("ownerUid"), property.getInt("resource"),
                        property.getBundle("extraArgs"));

                ks.load(loadParam);

                Entry rawEntry = ks.getEntry(alias, null);

                if (rawEntry != null) {

                    PrivateKey prvKey = ((PrivateKeyEntry) rawEntry).getPrivateKey();

                    if (prvKey != null) {
                        Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding", mProvider);

                        if (ci != null) {
                            ci.setProperty(property);

                            ci.init(javax.crypto.Cipher.ENCRYPT_MODE, prvKey);

                            retval = ci.doFinal(data);
                        } else {
                            Log.d(TAG, "Cipher instance null ");
                        }
                    } else {
                        Log.d(TAG, "getPrivateKey null ");
                    }
                } else {
                    Log.d(TAG, "getEntry null ");
                }
            } else {
                Log.d(TAG, "Cannot getting Keystore Instance");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Decrypts the given enrypted content
     *
     * @param alias
     *            Entry alias
     * @param data
     *            Encrypted data
     * @param property
     *            User id, flags and extra arguments
     * @return byte [] The plain text
     */
    private final byte[] decrypt(String alias, byte[] data, Bundle property) {
        byte[] retval = null;

        Log.d(TAG, "decrypt " + alias + ",uid: " + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        if (data != null)
            Log.d(TAG, "data length " + data.length);

        try {
            KeyStore ks = KeyStore.getInstance("KNOX", mProvider);

            if (ks != null) {

                ks.setProperty(property);

                UcsAgentLoadParameter loadParam = new UcsAgentLoadParameter(property
                        .getInt("ownerUid"), property.getInt("resource"),
                        property.getBundle("extraArgs"));

                ks.load(loadParam);

                Entry rawEntry = ks.getEntry(alias, null);

                if (rawEntry != null) {

                    PrivateKey prvKey = ((PrivateKeyEntry) rawEntry).getPrivateKey();

                    if (prvKey != null) {
                        Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding", mProvider);

                        if (ci != null) {
                            ci.setProperty(property);

                            ci.init(javax.crypto.Cipher.DECRYPT_MODE, prvKey);

                            retval = ci.doFinal(data);
                        } else {
                            Log.d(TAG, "Cipher instance null ");
                        }
                    } else {
                        Log.d(TAG, "getPrivateKey null ");
                    }
                } else {
                    Log.d(TAG, "getEntry null ");
                }
            } else {
                Log.d(TAG, "Cannot getting Keystore Instance");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Import a keypair from an input keyblob
     * <p>
     * This is specifically for reestablishing keypairs that have been generated
     * with keystore.
     *
     * @param alias
     *            Key alias
     * @param keyBlob
     *            Private key blob
     * @param certChain
     *            Certificate list
     * @param keyParam
     *            Key parameters
     * @param property
     *            User id, flags and extra arguments
     * @return true on success, false on failure
     */
    private final boolean importKeyPair(String alias, byte[] keyBlob, byte[] certChain,
            KeyParameter keyParam, Bundle property) {
        Log.d(TAG, "importKeyPair " + alias + ",uid: " + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            if (certFactory == null) {
                Log.d(TAG, "Cannot getting certFactory Instance");
                return false;
            }
            ByteArrayInputStream certStream = new ByteArrayInputStream(certChain);

            @SuppressWarnings("unchecked")
            List<Certificate> certList = (List<Certificate>) certFactory
                    .generateCertificates(certStream);

            Certificate[] certArray = certList.toArray(new Certificate[certList.size()]);

            KeyStore ks = KeyStore.getInstance("KNOX", mProvider);
            if (ks == null)
                return false;

            ks.setProperty(property);

            UcsAgentLoadParameter loadParam = new UcsAgentLoadParameter(property
                    .getInt("ownerUid"), property.getInt("resource"),
                    property.getBundle("extraArgs"));

            ks.load(loadParam);

            PrivateKey prvKey = null;

            if (keyBlob != null) {
                KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
                PKCS8EncodedKeySpec prvkeySpec = new PKCS8EncodedKeySpec(keyBlob);

                // returns a PrivateKey that conforms to this spec
                prvKey = kf.generatePrivate(prvkeySpec);
            } else {
                prvKey = (PrivateKey) ks.getKey(alias, null);
            }

            PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(prvKey, certArray);

            ks.setEntry(alias, privateKeyEntry, keyParam);

            return true;

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes the entry with the given alias
     *
     * @param alias
     *            Entry alias
     * @param property
     *            User id, flags and extra arguments
     * @return true on success, false on failure
     */
    private final boolean deleteKey(String alias, Bundle property) {
        boolean retval = false;

        Log.d(TAG, "deleteKey " + alias + ", uid: " + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        try {
            KeyStore ks = KeyStore.getInstance("KNOX", mProvider);
            if (ks != null) {

                ks.setProperty(property);

                UcsAgentLoadParameter loadParam = new UcsAgentLoadParameter(property
                        .getInt("ownerUid"), property.getInt("resource"),
                        property.getBundle("extraArgs"));

                ks.load(loadParam);
                ks.deleteEntry(alias);
                retval = true;
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Generate a keypair in the keystore and return exported public keyblob
     *
     * @param spec
     *            Key generation parameters
     * @param property
     *            User id, flags and extra arguments
     * @return byte [] The public key blob
     */
    private final byte[] generateKeyPair(KeyGenParameterSpec spec, Bundle property) {

        byte[] result = null;

        Log.d(TAG, "generateKeyPair " + spec.getKeystoreAlias() + ",uid: "
                + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(spec.getAlgorithm(),
                    mProvider);

            if (keyPairGen != null) {

                keyPairGen.setProperty(property);

                keyPairGen.initialize(spec, null);

                final KeyPair pair = keyPairGen.generateKeyPair();

                result = pair.getPublic().getEncoded();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Generate a secure random bytes
     *
     * @param numbytes
     *            number of bytes to be generate
     * @param property
     *            User id, flags and extra arguments
     *
     * @return the random bytes, or null on failure
     */
    private final byte[] generateSecureRandom(int numbytes, Bundle property) {

        byte[] result = null;

        Log.d(TAG, "generateSecureRandom " + numbytes + ",uid: " + property.getInt("callerUid"));
        Log.d(TAG, "caller: " + Binder.getCallingUid());

        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", mProvider);
            if (sr != null) {
                sr.setProperty(property);

                result = sr.generateSeed(numbytes);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return new UcsAgentServiceWrapper();
    }

    public abstract int verifyPassword(String password);

    public abstract Bundle verifyPin(String pin);

    public abstract Bundle verifyPuk(String puk, String temPassword);

    public abstract Bundle getStatus();

    public abstract byte[] generateDek(boolean save);

    public abstract byte[] getDek();

    public abstract int notifyChange(int type, Bundle args);

    public final Provider getProvider() {
        return mProvider;
    }

    public final void notifyCredentialStorageChanged() {
        Log.d(TAG, "notifyCredentialStorageChanged ");
    }

    public abstract int configureCredentialStoragePlugin(int admin, Bundle settings, int version);

    public abstract Bundle getCredentialStoragePluginConfiguration(int admin);

    public abstract int setPackageSetting(int adminUid, String callingPackage, String targetPackage, Bundle resetPackageInfo);

    public abstract Bundle getPackageSetting(int adminUid, String callingPackage, String targetPackage, Bundle getPackageInfo);

    public abstract byte[] unwrapDek(byte[] dekWrapped);

    public abstract byte[] generateKeyguardPassword();
}
