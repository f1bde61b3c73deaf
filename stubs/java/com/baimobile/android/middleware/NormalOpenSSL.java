/*
 * Stand-in for the vendor's middleware crypto back end (not served by any registry). The card
 * stand-in (stubs.card.VirtualCard) does the crypto itself, so this only carries the context.
 */
package com.baimobile.android.middleware;

import android.content.Context;

public class NormalOpenSSL {
    private final Context mContext;

    public NormalOpenSSL(Context context) {
        mContext = context;
    }
}
