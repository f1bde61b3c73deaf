package com.samsung.ucs.keystore;

import android.os.Bundle;

import java.security.KeyStore;

/**
 * Parameters of a key entry stored in an agent key store.
 */
public class KeyParameter implements KeyStore.ProtectionParameter {
    private final int mFlags;
    private final boolean mIsEncrypted;
    private final Bundle mExtraArgs;

    public KeyParameter(int flags, boolean isEncrypted, Bundle extraArgs) {
        mFlags = flags;
        mIsEncrypted = isEncrypted;
        mExtraArgs = extraArgs;
    }
}
