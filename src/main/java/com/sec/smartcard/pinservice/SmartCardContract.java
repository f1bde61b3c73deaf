/*
 * Holds a query projection that selects only the card CUID column.
 */
package com.sec.smartcard.pinservice;

final public class SmartCardContract {
    private static final int PROJECTION_CUID_INDEX = 0;
    
    public static final String[] SMARTCARD_PROJECTION = new String[] {
            "CardCUID"
    };
}
