/*
 * Holds the settings for generating a key pair in an agent key store and is passed to a
 * generator's initialize as an AlgorithmParameterSpec. The constructor takes every value at once,
 * and only the alias and the algorithm name have getters.
 */
package com.samsung.ucs.keystore;

import android.os.Bundle;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of a key pair generated in an agent key store.
 */
public class KeyGenParameterSpec implements AlgorithmParameterSpec {
    private final String mKeystoreAlias;
    private final int mKeySize;
    private final int mUid;
    private final boolean mIsEncrypted;
    private final int mFlags;
    private final int mOwnerUid;
    private final String mAlgorithm;
    private final Bundle mExtraArgs;

    /**
     * Every argument is stored as given, with no checks. The Bundle is kept by reference, so later
     * changes the caller makes to it show through.
     */
    public KeyGenParameterSpec(String keystoreAlias, int keySize, int uid, boolean isEncrypted,
            int flags, int ownerUid, String algorithm, Bundle extraArgs) {
        mKeystoreAlias = keystoreAlias;
        mKeySize = keySize;
        mUid = uid;
        mIsEncrypted = isEncrypted;
        mFlags = flags;
        mOwnerUid = ownerUid;
        mAlgorithm = algorithm;
        mExtraArgs = extraArgs;
    }

    public String getKeystoreAlias() {
        return mKeystoreAlias;
    }

    public String getAlgorithm() {
        return mAlgorithm;
    }
}
