/*
 * Stand-in for the vendor's PC/SC client type (the vendor's library is not served by any
 * registry): an output DWORD.
 */
package com.baimobile.android.pcsc.type;

public class LPDWORD {
    public int dwValue;
}
