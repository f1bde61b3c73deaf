/*
 * Creates a java.security.KeyStore whose engine is an SPI instance taken from the given provider's
 * KeyStore service, and lets a caller attach a property bundle. As with any KeyStore, load must be
 * called before any entry is read.
 */
package com.samsung.ucs.service;

import android.os.Bundle;

import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * A KeyStore taken from an agent provider, which keeps the caller's property bundle.
 */
public class KeyStore extends java.security.KeyStore {
    private Bundle mProperty;

    protected KeyStore(KeyStoreSpi spi, Provider provider, String type) {
        super(spi, provider, type);
    }

    public static KeyStore getInstance(String type, Provider provider) throws KeyStoreException {
        Provider.Service service = provider.getService("KeyStore", type);
        if (service == null) {
            throw new KeyStoreException(type + " not found in " + provider.getName());
        }
        try {
            // Service.newInstance declares NoSuchAlgorithmException, so it is rethrown as
            // KeyStoreException to fit this method's signature.
            return new KeyStore((KeyStoreSpi) service.newInstance(null), provider, type);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        }
    }

    public void setProperty(Bundle property) {
        mProperty = property;
    }
}
