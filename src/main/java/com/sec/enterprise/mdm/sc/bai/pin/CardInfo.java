/*
 * Holds a smart card's token description as public fields that the native getCardInfo fills in,
 * and formats them for logs. toString decodes the byte-array text fields as ASCII, and the two
 * versions print as major.minor.
 */
package com.sec.enterprise.mdm.sc.bai.pin;

import java.nio.charset.StandardCharsets;

/**
 * The card's token information, as filled by the native getCardInfo().
 */
public class CardInfo {

    /** A major.minor version, such as the card's hardware or firmware version. */
    public static class Version {
        public final int major;
        public final int minor;

        public Version(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        @Override
        public String toString() {
            // For example, major 2 and minor 1 print as "2.1".
            return major + "." + minor;
        }
    }

    public byte[] label;
    public byte[] manufacturerID;
    public byte[] model;
    public byte[] serialNumber;
    /**
     * Numeric token fields are printed as plain numbers, and a null version prints as "null".
     */
    public long flags;
    public long ulMaxPinLen;
    public long ulMinPinLen;
    public Version hardwareVersion;
    public Version firmwareVersion;

    @Override
    public String toString() {
        return "CardInfo [label=" + text(label) + ", manufacturerID=" + text(manufacturerID)
                + ", model=" + text(model) + ", serialNumber=" + text(serialNumber)
                + ", flags=" + flags + ", ulMaxPinLen=" + ulMaxPinLen + ", ulMinPinLen=" + ulMinPinLen
                + ", hardwareVersion=" + hardwareVersion + ", firmwareVersion=" + firmwareVersion + "]";
    }

    private static String text(byte[] field) {
        // A null field prints as "null". Bytes outside ASCII become replacement characters rather
        // than causing a failure.
        return field == null ? null : new String(field, StandardCharsets.US_ASCII);
    }
}
