/*
 * Stand-in for the vendor's PC/SC client callback (not served by any registry).
 */
package com.baimobile.android.pcsclite.client;

public interface PcscStatusCallback {
    void onPcscBound(JniPcscLite pcsc);

    void onPcscUnbound();
}
