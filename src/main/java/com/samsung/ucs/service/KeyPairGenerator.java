/*
 * Builds a java.security.KeyPairGenerator around an SPI taken straight from a provider's
 * KeyPairGenerator service, and forwards the initialize and generateKeyPair calls to that SPI.
 * getInstance is the way in: it looks up the algorithm, has the service create the SPI, and wraps
 * it. setProperty only stores a caller's bundle next to the SPI.
 */
package com.samsung.ucs.service;

import android.os.Bundle;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A KeyPairGenerator taken from an agent provider, which keeps the caller's property bundle.
 */
public class KeyPairGenerator extends java.security.KeyPairGenerator {
    private final KeyPairGeneratorSpi mSpi;
    private Bundle mProperty;

    protected KeyPairGenerator(KeyPairGeneratorSpi spi, String algorithm) {
        super(algorithm);
        mSpi = spi;
    }

    public static KeyPairGenerator getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // getService returns null when the provider has no KeyPairGenerator under this name. That
        // case becomes a NoSuchAlgorithmException that names the provider.
        Provider.Service service = provider.getService("KeyPairGenerator", algorithm);
        if (service == null) {
            throw new NoSuchAlgorithmException(algorithm + " not found in " + provider.getName());
        }
        // The cast throws ClassCastException if the service returns an object that is not a
        // KeyPairGeneratorSpi.
        return new KeyPairGenerator((KeyPairGeneratorSpi) service.newInstance(null), algorithm);
    }

    public void setProperty(Bundle property) {
        mProperty = property;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // Both initialize forms go to the SPI and never to the superclass, so the SPI is the only
        // state that matters for generateKeyPair.
        mSpi.initialize(keysize, random);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        mSpi.initialize(params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return mSpi.generateKeyPair();
    }
}
