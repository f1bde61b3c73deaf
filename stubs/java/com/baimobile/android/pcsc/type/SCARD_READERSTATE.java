/*
 * Stand-in for the vendor's PC/SC client type (the vendor's library is not served by any
 * registry): one reader's state for SCardGetStatusChange.
 */
package com.baimobile.android.pcsc.type;

public class SCARD_READERSTATE {
    public String szReader;
    public int dwCurrentState;
    public int dwEventState;
}
