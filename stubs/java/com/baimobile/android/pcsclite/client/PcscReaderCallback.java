/*
 * Stand-in for the vendor's PC/SC client callback (not served by any registry).
 */
package com.baimobile.android.pcsclite.client;

public interface PcscReaderCallback {
    void readerAttached(String friendlyName, String interfaceType);

    void readerDetached(String friendlyName, String interfaceType);

    void remoteServiceDoesNotSupportThisInterface();
}
