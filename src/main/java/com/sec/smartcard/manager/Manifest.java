/*
 * Holds permission name strings for smart card adapter, crypto and PIN access as compile-time
 * constants.
 */
package com.sec.smartcard.manager;

public final class Manifest {
    public static final class permission {

        public static final String SMARTCARD_ADAPTER = "com.sec.smartcard.permission.SMARTCARD_ADAPTER";
        
        public static final String SMARTCARD_CRYPTO = "com.sec.smartcard.pinservice.permission.SMARTCARD_CRYPTO";
        
        public static final String SMARTCARD_PIN_ACCESS = "com.sec.smartcard.pinservice.permission.SMARTCARD_PIN_ACCESS";
        
    }
}
