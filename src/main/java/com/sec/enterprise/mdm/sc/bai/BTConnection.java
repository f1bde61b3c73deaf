package com.sec.enterprise.mdm.sc.bai;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.baimobile.android.pcsclite.client.BtReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Bluetooth reader connection over a bound PC/SC service. Obtain it only through bind(), and close
 * it to drop the reader link and unbind.
 */
public class BTConnection implements Closeable {

	private static final String TAG = "BTConnect";
	private final BluetoothAdapter adapter;
	private final BlockingPcscServiceConnection pcscConn;
	private BtReader reader;

	private BTConnection(BluetoothAdapter adapter, BlockingPcscServiceConnection pcscConn) {
		this.adapter = adapter;
		this.pcscConn = pcscConn;
	}

	/**
	 * Same threading rule and exceptions as BlockingPcscServiceConnection.bind; a phone without
	 * a Bluetooth adapter gives IOException.
	 */
	public static BTConnection bind(Context context)
			throws InterruptedException, IllegalStateException, IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new IOException("no Bluetooth adapter");
		}
		return new BTConnection(adapter, BlockingPcscServiceConnection.bind(context));
	}

	/**
	 * Addresses of the Bluetooth devices bonded to the phone's adapter; empty when there is none.
	 */
	public Set<String> getAddresses() {
		Set<String> addresses = new LinkedHashSet<String>();
		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				addresses.add(device.getAddress());
			}
		}
		Utils.Log.d(TAG, "bonded devices " + addresses.size());
		return addresses;
	}

	public BtReader getReader() {
		if (reader == null) {
			reader = new BtReader(pcscConn.getService());
		}
		return reader;
	}

	@Override
	public void close() {
		if (reader != null) {
			reader.disconnect();
		}
		pcscConn.close();
	}
}
