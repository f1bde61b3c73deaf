/*
 * Supplies the smart card PIN to callers, either from a short-lived encrypted cache or by
 * prompting the user and checking the entry on the card. getPin tries the cache first and refuses
 * while the keyguard is locked. Otherwise verifyUser starts PinDialogHostActivity with a binder
 * callback and blocks on a one-slot queue until the dialog reports an entry or a cancel. A PIN the
 * card accepts is stored as a SmartCardPin and an alarm is set for the cache lifetime; the alarm,
 * card detach or reset, expiry checks and failed verifications clear it again. Cache fields are
 * guarded by lock, and getPin is synchronized, so one prompt runs at a time per instance.
 */
package com.sec.enterprise.mdm.sc.bai.pin;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

import com.sec.enterprise.mdm.sc.bai.ConnectionManager;
import com.sec.enterprise.mdm.sc.bai.Operation;
import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.smartcard.manager.R;
import com.sec.smartcard.pinservice.PinVerifierStatusDialogHostActivity;

import java.security.InvalidKeyException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registered with ConnectionManager at construction, so card detach and reset events reach this
 * class and drop the cache.
 */
public class PinManager implements ConnectionManager.ConnectionCallback {

    private static final String TAG = "PinManager";
    /**
     * Zero marks that no cache timestamp is set; getCachePin treats it as expired.
     */
    private static final long NO_PIN_CACHED_TIME = 0;

    private static final String BUNDLE_KEY_PIN = "SmartCardPin";
    private static final String BUNDLE_KEY_STATUS = "status";

    /**
     * When true, getPin returns a still-valid cached PIN before any prompt is shown.
     */
    public final static boolean CACHE_PIN_ENABLED = true;
    /**
     * 3 * 60 * 1000 = 180000 ms, used both as the expiry window in getCachePin and as the alarm
     * delay in setAlarm.
     */
    private final static long MAX_PIN_CACHED_TIME = 3 * 60 * 1000L; // 3 minutes

    private static PinManager mPinManager;

    /**
     * Shared with AlarmReceiver, which clears the cache only for this action.
     */
    public static final String BROADCAST_ALARM_ACTION = "com.sec.smartcard.manager.PinManager.alarm.action";

    private Context mContext;

    /** for caching PIN */
    private long mLastCacheTime = NO_PIN_CACHED_TIME;
    private long maxCacheTime = MAX_PIN_CACHED_TIME;

    /**
     * Guards mSmartCardPin and mLastCacheTime, which the alarm broadcast, connection callbacks and
     * getPin can reach from different threads.
     */
    private final Object lock = new Object();

    private SmartCardPin mSmartCardPin = null;

    /**
     * Lazily creates the single instance; the context from the first call is kept and used for
     * every later system service, activity start and alarm.
     */
    public static synchronized PinManager getInstance(Context context) {
        if (mPinManager == null) {
            mPinManager = new PinManager(context);
        }
        return mPinManager;
    }

    public void init() {

    }

    /**
     * Registering here means the first getInstance call also subscribes to connection events.
     */
    private PinManager(Context c) {
        mContext = c;

        // register the connection call back
        ConnectionManager.getInstance(mContext).registerConnectionCallback(
                this);
    }

    /**
     * Returns the plain PIN bytes, or null when the keyguard is locked, the user cancels, or
     * verification fails; failures other than a cancel also launch the invalid-PIN error activity.
     */
    public synchronized byte[] getPin() {
        byte[] ret = null;

        if (CACHE_PIN_ENABLED) {
            ret = getCachePin();
            if (ret != null) {
                Utils.Log.d(TAG, "return cached PIN");
                return ret;
            }
        }

        // No dialog is launched while the device is locked; the caller gets null and no error is
        // shown.
        boolean bKeyGuardLocked = ((KeyguardManager) mContext
                .getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        if (bKeyGuardLocked) {
            Utils.Log.d(TAG, "request happened when keyguard is locked");
            return null;
        }

        Bundle result = verifyUser(mContext);

        if (result == null) {
            Utils.Log.d(TAG, "verifyUser fail");
            showErrorDialog(mContext, R.string.sc_pin_dialog_invalidpin);
            return null;
        }

        // A missing status defaults to 5, the generic failure code used across this class; 0 means
        // a verified PIN and 7 a user cancel.
        int status = result.getInt(BUNDLE_KEY_STATUS, 5);

        // A cancel returns null without showing the error dialog.
        if (status == 7) {
            Utils.Log.d(TAG, "verifyUser cancel");
            return null;
        } else if (status != 0) {
            Utils.Log.e(TAG, "verifyUser fail " + status);
            showErrorDialog(mContext, R.string.sc_pin_dialog_invalidpin);
            return null;

        } else {
            // Status 0 bundles come only from verifyUser's success path, which also carries the
            // PIN bytes.
            return result.getByteArray(BUNDLE_KEY_PIN);
        }
    }

    /**
     * The string resource id travels under "status"; NEW_TASK lets the start work even when the
     * stored context is not an activity.
     */
    private void showErrorDialog(Context context, int strid) {
        Intent intent = new Intent();
        intent.setClass(context, PinVerifierStatusDialogHostActivity.class);
        intent.putExtra("status", strid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Prompts for the PIN and checks it on the card, returning a bundle with status 0 and the PIN
     * bytes on success, 7 on cancel, or 5 otherwise. It blocks the calling thread until the dialog
     * answers.
     */
    private Bundle verifyUser(Context context) {

        Utils.Log.d(TAG, "verifyUser");

        // If the card connection cannot be set up, no dialog is shown and status 5 is returned.
        if (!ConnectionManager.getInstance(context).init()) {

            Bundle bundle = new Bundle();
            bundle.putInt(BUNDLE_KEY_STATUS, 5);
            return bundle;
        }

        Bundle retBundle;
        // Holds the single answer handed from the binder callback thread to the thread waiting in
        // take.
        final BlockingQueue<Bundle> q = new LinkedBlockingQueue<Bundle>(1);

        // Passed to the dialog activity inside the intent bundle; its methods run when the dialog
        // or PinDialogHostActivity.onStop reports back, and each puts one result bundle on q.
        IPinResponseCallback.Stub replyListner = new IPinResponseCallback.Stub() {

            public void onEntry(String pin) throws RemoteException {

                try {
                    Utils.Log.d(TAG, "onEntry");
                    final Bundle bundle = new Bundle();
                    // The entered string is turned into bytes with the platform default charset.
                    bundle.putByteArray(BUNDLE_KEY_PIN, pin.getBytes());
                    bundle.putInt(BUNDLE_KEY_STATUS, 0);
                    q.put(bundle);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            };

            public void onCanceled() throws RemoteException {

                try {
                    Utils.Log.d(TAG, "onCanceled ");
                    final Bundle bundle = new Bundle();
                    // Status 7 lets getPin tell a user cancel apart from a failure.
                    bundle.putInt(BUNDLE_KEY_STATUS, 7);
                    q.put(bundle);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            };
        };

        Operation.VerifyPinOp op = null;
        // An InterruptedException from the wait lands in the catch below and ends as status 5.
        try {

            Bundle bundle = new Bundle();
            // PinDialogHostActivity reads this same "response" key from "response_bundle" to
            // report a cancel.
            bundle.putBinder("response", replyListner);
            Intent intent = new Intent();
            intent.setClass(context, PinDialogHostActivity.class);
            intent.putExtra("response_bundle", bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Waiting for the PIN

            retBundle = q.take();
            Utils.Log.d(TAG, "Activity PIN complete");

            if (retBundle == null) {
                Utils.Log.d(TAG, "pin entry failed");
                clearCachePin();
                retBundle = new Bundle();
                retBundle.putInt(BUNDLE_KEY_STATUS, 5);
                return retBundle;
            }

            // A non-zero status, such as 7 from onCanceled, is passed back as is.
            int status = retBundle.getInt(BUNDLE_KEY_STATUS, 5);

            if (status != 0) {
                Utils.Log.d(TAG, "pin entry failed" + status);
                clearCachePin();
                return retBundle;
            }

            byte[] pin = retBundle.getByteArray(BUNDLE_KEY_PIN);

            if (pin == null) {
                Utils.Log.d(TAG, "pin entry null");
                clearCachePin();
                retBundle = new Bundle();
                retBundle.putInt(BUNDLE_KEY_STATUS, 5);
                return retBundle;
            }

            // we have a pin, lets verify it.
            op = new Operation.VerifyPinOp(context, pin);
            // start the operation
            ConnectionManager.getInstance(context).connect(op);

            // Only OPERATION_SUCCESS together with CKR_OK counts as success. Everything else falls
            // through to the failure bundle below.
            if (op.status != Operation.OPERATION_SUCCESS) {
                Utils.Log.d(TAG, "FAILED");
                clearCachePin();
            } else {
                Utils.Log.d(TAG, "result " + op.outResult);
                // The cache gets its own encrypted copy through SmartCardPin, while retBundle
                // still carries the plain bytes that getPin returns.
                if (op.outResult == Operation.VerifyPinOp.CKR_OK) {
                    setCachePin(new SmartCardPin(pin));
                    return retBundle;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // clear the cache PIN
        clearCachePin();
        // Reached when the card rejects the PIN, the operation fails, or the wait is interrupted.
        retBundle = new Bundle();
        retBundle.putInt(BUNDLE_KEY_STATUS, 5);
        return retBundle;
    }

    /**
     * Clearing first cancels the previous alarm and wipes the old entry, so the new timer counts
     * from this store.
     */
    private void setCachePin(SmartCardPin pin) {
        Utils.Log.d(TAG, "setCachePin ");
        synchronized (lock) {
            clearCachePin();
            mSmartCardPin = pin;
            // Timestamp that getCachePin compares against maxCacheTime.
            mLastCacheTime = Utils.getCurrentTime(mContext);
            // start the timer
            setAlarm(mContext);
        }
    }

    /**
     * Returns the decrypted cached PIN, or null when there is none, it has expired, or it cannot
     * be decrypted; the last two also clear the cache.
     */
    private byte[] getCachePin() {

        byte[] decryptedPin = null;
        synchronized (lock) {

            if (mSmartCardPin == null) {
                Utils.Log.d(TAG, "getCachePin no cached pin");
                return null;
            }

            // With maxCacheTime 180000, a difference from mLastCacheTime of 180001 drops the
            // entry, while exactly 180000 still returns it.
            long current_time = Utils.getCurrentTime(mContext);
            Utils.Log.d(TAG, "getCachePin current time " + current_time);
            Utils.Log.d(TAG, "getCachePin cached time " + mLastCacheTime);
            Utils.Log.d(TAG, "getCachePin max cached time " + maxCacheTime);

            // no cached time or expired , discard the cached pin

            if ((mLastCacheTime == NO_PIN_CACHED_TIME)
                    || ((current_time - mLastCacheTime) > maxCacheTime)) {
                Utils.Log.d(TAG, "getCachePin time expired, reset");
                clearCachePin();
                return null;
            }

            // we have a cached pin

            try {
                // A null result, as when encryption had failed at store time, is returned as a
                // miss and getPin goes on to prompt.
                decryptedPin = mSmartCardPin.getPin();
            } catch (InvalidKeyException e) {
                // since cannot decrypt pin, clean it
                // forget about the PIN
                clearCachePin();
            }
            return decryptedPin;
        }
    }

    /**
     * Can be called with nothing cached; it still resets the timestamp and cancels the alarm.
     */
    public void clearCachePin() {
        Utils.Log.d(TAG, "clearCachePin ");
        synchronized (lock) {
            // reset the last cache time
            mLastCacheTime = NO_PIN_CACHED_TIME;
            // clear the PIN
            if (mSmartCardPin != null) {
                // Zeroes the stored ciphertext and IV before the reference is dropped.
                mSmartCardPin.clear();
                mSmartCardPin = null;
            }
            // cancel the timer
            cancelAlarm(mContext);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onAttached(String friendlyName, String interfaceType, boolean hasCard) {

    }

    /**
     * A removed card makes the cached PIN unusable, so it is discarded.
     */
    @Override
    public void onDetached(String friendlyName, String interfaceType) {
        Utils.Log.d(TAG, "onDetached reset cache ");
        clearCachePin();
    }

    @Override
    public void onReset() {
        Utils.Log.d(TAG, "onReset clear cache ");
        clearCachePin();
    }

    /**
     * ELAPSED_REALTIME_WAKEUP with elapsedRealtime plus 180000 fires three minutes after storing,
     * even across sleep. Request code 0 and an intent identical to cancelAlarm's let a new set
     * replace the old alarm and let cancel find it.
     */
    private void setAlarm(Context context) {
        Utils.Log.i(TAG, "setAlarm");
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction(BROADCAST_ALARM_ACTION);

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        Utils.Log.d(TAG, "setAlarm : " + maxCacheTime);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + maxCacheTime, pi);

    }

    /**
     * Builds a PendingIntent matching setAlarm's so AlarmManager cancels that pending alarm.
     */
    private void cancelAlarm(Context context) {
        Utils.Log.i(TAG, "cancelAlarm");
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction(BROADCAST_ALARM_ACTION);

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        am.cancel(pi);
    }
}
