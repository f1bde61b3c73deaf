/*
 * Binds to the PcscLite service and blocks the calling thread until the service reports it is
 * bound, then returns a Closeable wrapper that unbinds it on close. bind registers an anonymous
 * status callback and starts the bind, then waits on a one-slot queue that the callback fills on
 * its first onPcscBound. After the wait, the callback is unregistered, so later bind events reach
 * nobody. It must run off the main thread.
 */
package com.sec.enterprise.mdm.sc.bai;

import android.content.Context;
import android.os.Looper;

import com.baimobile.android.pcsclite.client.JniPcscLite;
import com.baimobile.android.pcsclite.client.PcscLite;
import com.baimobile.android.pcsclite.client.PcscStatusCallback;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingPcscServiceConnection implements Closeable {

	private static final String TAG = "PcscConnect";
	private final Context context;
	private PcscLite service;

	private BlockingPcscServiceConnection(Context context, PcscLite pcsc) {
		this.context = context;
		this.service = pcsc;
	}

	/**
	 * Unbinds the service connection when closed.
	 */
	@Override
	public void close() {
		// With no service, close does nothing, and any exception from unbinding is printed rather
		// than thrown, so close itself does not fail.
		if (context != null && service != null)
		{
			try
			{
				Utils.Log.d(TAG, "unbindService");
				service.unbindPcscService();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

	}

	public PcscLite getService() {
		return service;
	}
	
	public static BlockingPcscServiceConnection bind(Context context)
			throws InterruptedException, IllegalStateException, IOException {
		if (context == null) {
			throw new NullPointerException("context == null");
		}

		// Main-thread callers are rejected because the queue.take below blocks until the callback
		// runs; the thrown message names deadlock as the risk.
		ensureNotOnMainThread(context);

		// Capacity one is enough because the flag in the callback allows only a single put.
		final BlockingQueue<PcscLite> queue = new LinkedBlockingQueue<PcscLite>(1);

		PcscStatusCallback pcscCallback = new PcscStatusCallback()
		{
			volatile boolean mConnectedAtLeastOnce = false;
			
			@Override
			public void onPcscBound(JniPcscLite pcsc) 
			{
				Utils.Log.i(TAG, "onPcscBound()");
				// The flag limits the hand-off to the first bind event, so repeated onPcscBound
				// calls never put a second item.
				if (!mConnectedAtLeastOnce) 
				{
					mConnectedAtLeastOnce = true;
					try {
						if (pcsc instanceof PcscLite)
							Utils.Log.i(TAG, "instance of PCSCLite()");
						else
							Utils.Log.e(TAG, "NOT instance of PCSCLite()");
						queue.put((PcscLite)pcsc);
						
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPcscUnbound() 
			{
				Utils.Log.e(TAG, "onPcscUnbound()");
			}
		};
		
		PcscLite pcscService = new PcscLite(context);
		pcscService.register(pcscCallback, null);
		
		// A false return means binding could not start, so the caller gets an IOException instead
		// of waiting forever on the queue.
		if (!pcscService.bindPcscService()) {
			Utils.Log.e(TAG, "PCSCLite service may not be installed yet");
			throw new IOException("could not bind to pcsclite");
		}
  
		// Wait for the bound service, then unregister the callback
		try {
			// The dequeued value is discarded; the returned wrapper holds the locally created
			// pcscService.
			queue.take();
		} catch (InterruptedException e) {
			// On interruption, both the registration and the binding are undone before rethrowing,
			// so no connection stays open.
			pcscService.unregister(pcscCallback);
			pcscService.unbindPcscService();
			throw e;
		}
		pcscService.unregister(pcscCallback);
		return new BlockingPcscServiceConnection(context, pcscService);
	}

	/**
	 * @throws IllegalStateException if this is run on the main thread.
	 */
	private static void ensureNotOnMainThread(Context context) {
		Looper looper = Looper.myLooper();
		// Threads without a looper return null from myLooper and are allowed through.
		if (looper != null && looper == context.getMainLooper()) {
			throw new IllegalStateException("calling this from your main thread can lead to deadlock");
		}
	}
}
