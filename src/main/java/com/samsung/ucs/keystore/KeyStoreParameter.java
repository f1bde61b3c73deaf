package com.samsung.ucs.keystore;

import android.os.Bundle;

import java.security.KeyStore;

/**
 * Owner, flags and extra arguments with which an agent key store is loaded.
 */
public class KeyStoreParameter implements KeyStore.ProtectionParameter {
    private final int mUserId;
    private final int mFlags;
    private final Bundle mExtraParams;

    public KeyStoreParameter(int userId, int flags, Bundle extraParams) {
        mUserId = userId;
        mFlags = flags;
        mExtraParams = extraParams;
    }
}
