/*
 * Provides the agent's JCA provider, which starts with no services. addSpi registers each service
 * so that creating an instance calls back into a caller-supplied factory. Two abstract bases fill
 * in the SPI methods that a read-only card key store and a single-call RSA card cipher do not
 * support. Subclasses of the bases supply the lookups, the init and the doFinal that reach the
 * card.
 */
package com.sec.enterprise.knox.ucm.plugin.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.crypto.CipherSpi;

/**
 * Provider of a credential-storage agent. The agent registers its SPIs with addSpi; the two
 * nested bases hold the SPI methods that a read-only card key store and an RSA card cipher do not
 * support.
 */
public class UcmAgentProviderImpl extends Provider {

    /** Creates one SPI instance for the algorithm asked for. */
    public interface SpiFactory {
        /**
         * Receives the algorithm the service was registered under. A GeneralSecurityException
         * thrown here reaches the caller of Service.newInstance as NoSuchAlgorithmException.
         */
        Object newSpi(String algorithm) throws GeneralSecurityException;
    }

    public UcmAgentProviderImpl() {
        super("UcmAgentProvider", "1.0", "Credential storage agent provider");
    }

    /**
     * Each newInstance on the registered service runs the factory again, so every lookup gets a
     * new SPI. Adding the same type and algorithm a second time replaces the earlier service, as
     * Provider.putService does.
     */
    public void addSpi(String type, String algorithm, final SpiFactory factory) {
        // The factory's class name fills the class-name slot that Service requires. It is not used
        // to load a class, because newInstance is overridden.
        putService(new Service(this, type, algorithm, factory.getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                try {
                    // getAlgorithm returns the name passed to addSpi, for example
                    // "RSA/ECB/PKCS1Padding" for the cipher service.
                    return factory.newSpi(getAlgorithm());
                } catch (GeneralSecurityException e) {
                    throw new NoSuchAlgorithmException(getAlgorithm(), e);
                }
            }
        });
    }

    /**
     * Base for a key store that only reads entries. Subclasses supply the lookups, such as
     * engineGetKey, engineGetCertificateChain and engineIsKeyEntry, while the write and store
     * methods defined here throw.
     */
    public abstract static class UcmAgentKeyStoreSpi extends KeyStoreSpi {

        /** A key entry comes back as a PrivateKeyEntry with its chain; no password is needed. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            // protParam is never consulted. Any alias the subclass does not report as a key entry
            // yields null rather than an exception.
            if (!engineIsKeyEntry(alias)) {
                return null;
            }
            // The key is fetched with a null password, so a subclass's engineGetKey must accept
            // null.
            Key key = engineGetKey(alias, null);
            Certificate[] chain = engineGetCertificateChain(alias);
            // A PrivateKeyEntry needs a private key and a non-empty chain, and its constructor
            // rejects an empty one. So a non-private key or a missing chain also gives null.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                return null;
            }
            return new KeyStore.PrivateKeyEntry((PrivateKey) key, chain);
        }

        /**
         * No creation time is kept, so every alias reports null.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Looking up an alias from a certificate is not offered, and null is the KeyStoreSpi
            // result for no match.
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            // Writing the store out throws, so KeyStore.store fails for any store built on this
            // base.
            throw new IOException("not supported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            // entries are read from the card when asked for; there is no stream to load
        }
    }

    /**
     * Base for a single-call RSA cipher on a card. All the data must arrive in one array-returning
     * doFinal, because both update forms throw. Subclasses still implement the three-argument
     * engineInit, that doFinal, and the mode and padding setters.
     */
    public abstract static class UcmAgentCipherSpi extends CipherSpi {

        @Override
        protected int engineGetBlockSize() {
            // 0 is the CipherSpi value for a cipher that is not a block cipher.
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            // Returns 0 whatever inputLen is. The doFinal form that writes into a caller's buffer
            // throws below, so no output is written into a buffer sized from this value.
            return 0;
        }

        @Override
        protected byte[] engineGetIV() {
            // RSA in ECB mode has no IV, so there is none to return.
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // The parameter spec is dropped and the call goes to the subclass's three-argument
            // engineInit. The AlgorithmParameters form below does the same.
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            // Cipher.update reaches here and fails, so input cannot be fed in pieces. For example,
            // calling update and then doFinal throws at the update step.
            throw new UnsupportedOperationException("update not supported, use doFinal");
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            throw new UnsupportedOperationException("update not supported, use doFinal");
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            // Only this buffer-writing form throws. Cipher.doFinal(input, offset, len) goes to the
            // subclass's array-returning engineDoFinal instead.
            throw new UnsupportedOperationException("doFinal into a buffer not supported");
        }
    }
}
