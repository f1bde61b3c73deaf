/*
 * Stand-in for the vendor's PC/SC client (not served by any registry). Binding succeeds when the
 * PC/SC service counts as installed (system property bm.pcsc.installed, default true) and reports
 * onPcscBound to the registered status callbacks.
 */
package com.baimobile.android.pcsclite.client;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

public class PcscLite extends JniPcscLite {
    private final Context mContext;
    private final Map<PcscStatusCallback, Handler> mStatusCallbacks = new LinkedHashMap<PcscStatusCallback, Handler>();
    private final Map<PcscReaderCallback, Handler> mReaderCallbacks = new LinkedHashMap<PcscReaderCallback, Handler>();

    public PcscLite(Context context) {
        mContext = context;
    }

    public synchronized void register(PcscStatusCallback callback, Handler handler) {
        mStatusCallbacks.put(callback, handler);
    }

    public synchronized void register(PcscReaderCallback callback, Handler handler) {
        mReaderCallbacks.put(callback, handler);
    }

    public synchronized void unregister(PcscStatusCallback callback) {
        mStatusCallbacks.remove(callback);
    }

    public synchronized void unregister(PcscReaderCallback callback) {
        mReaderCallbacks.remove(callback);
    }

    public boolean bindPcscService() {
        if (!Boolean.parseBoolean(System.getProperty("bm.pcsc.installed", "true"))) {
            return false;
        }
        mBound = true;
        Map<PcscStatusCallback, Handler> callbacks;
        synchronized (this) {
            callbacks = new LinkedHashMap<PcscStatusCallback, Handler>(mStatusCallbacks);
        }
        for (final Map.Entry<PcscStatusCallback, Handler> entry : callbacks.entrySet()) {
            Runnable bound = new Runnable() {
                public void run() {
                    entry.getKey().onPcscBound(PcscLite.this);
                }
            };
            if (entry.getValue() != null) {
                entry.getValue().post(bound);
            } else {
                bound.run();
            }
        }
        return true;
    }

    public void unbindPcscService() {
        mBound = false;
    }
}
