/*
 * Stand-in for the vendor's Bluetooth reader client (not served by any registry). connect links
 * the virtual Bluetooth reader of stubs.card.VirtualCard when that reader is the one in use
 * (bm.reader=bluetooth), the PC/SC service is bound, the phone's adapter is on and the address is
 * a bonded device.
 */
package com.baimobile.android.pcsclite.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import stubs.card.VirtualCard;

public class BtReader {
    public static final int BT_OK = 0;
    public static final int BT_ADAPTER_OFF = 1;
    public static final int BT_NOT_BONDED = 2;
    public static final int BT_NO_READER = 3;
    public static final int BT_NO_SERVICE = 4;

    private final PcscLite mPcsc;

    public BtReader(PcscLite pcsc) {
        mPcsc = pcsc;
    }

    public int connect(String address) {
        if (!mPcsc.mBound) {
            return BT_NO_SERVICE;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return BT_ADAPTER_OFF;
        }
        boolean bonded = false;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            bonded |= device.getAddress().equals(address);
        }
        if (!bonded) {
            return BT_NOT_BONDED;
        }
        return VirtualCard.linkBluetooth(true) ? BT_OK : BT_NO_READER;
    }

    public void disconnect() {
        VirtualCard.linkBluetooth(false);
    }
}
