/*
 * Creates a java.security.SecureRandom whose engine is an SPI taken from the given provider's
 * SecureRandom service, and lets a caller attach a property bundle.
 */
package com.samsung.ucs.service;

import android.os.Bundle;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandomSpi;

/**
 * A SecureRandom taken from an agent provider, which keeps the caller's property bundle.
 */
public class SecureRandom extends java.security.SecureRandom {
    private Bundle mProperty;

    protected SecureRandom(SecureRandomSpi spi, Provider provider) {
        super(spi, provider);
    }

    public static SecureRandom getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        Provider.Service service = provider.getService("SecureRandom", algorithm);
        // A missing service is reported as NoSuchAlgorithmException with the algorithm and the
        // provider name.
        if (service == null) {
            throw new NoSuchAlgorithmException(algorithm + " not found in " + provider.getName());
        }
        return new SecureRandom((SecureRandomSpi) service.newInstance(null), provider);
    }

    public void setProperty(Bundle property) {
        mProperty = property;
    }
}
