package com.samsung.ucs.service;

import android.os.Bundle;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A cipher taken from an agent provider, which keeps the caller's property bundle.
 * javax.crypto.Cipher's getInstance is final, so this wraps the provider's cipher instead of
 * extending it.
 */
public class Cipher {
    private final javax.crypto.Cipher mCipher;
    private Bundle mProperty;

    private Cipher(javax.crypto.Cipher cipher) {
        mCipher = cipher;
    }

    public static Cipher getInstance(String transformation, Provider provider) throws NoSuchAlgorithmException {
        try {
            return new Cipher(javax.crypto.Cipher.getInstance(transformation, provider));
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    public void setProperty(Bundle property) {
        mProperty = property;
    }

    public void init(int opmode, Key key) throws InvalidKeyException {
        mCipher.init(opmode, key);
    }

    public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
        return mCipher.doFinal(input);
    }
}
