package com.sec.enterprise.mdm.sc.bai.pin;

/**
 * Reply of the PIN pad to PinManager: the PIN entered, or a cancel.
 */
interface IPinResponseCallback {
    void onEntry(String pin);
    void onCanceled();
}
