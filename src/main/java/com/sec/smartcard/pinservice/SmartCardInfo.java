/*
 * A serializable record of card details that registration fills from the card and stores as a
 * blob.
 */
package com.sec.smartcard.pinservice;

import java.io.Serializable;

public class SmartCardInfo implements Serializable {
	
	public String fwVersion;
	public String hwVersion;
    public String label;
    public String manufacture;
	public String model;
	public long MaximumPinLength;
	public long MinimumPinLength;
	public String serialNumber;
	public String flags;
}
