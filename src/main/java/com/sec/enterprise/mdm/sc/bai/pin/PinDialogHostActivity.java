package com.sec.enterprise.mdm.sc.bai.pin;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.mdm.sc.bai.Utils;

public class PinDialogHostActivity extends Activity {

    private static final String TAG = "PinDialogHostActivity";

    private SmartCardPinDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check keeps a second dialog from opening each time the activity resumes.
        if (mDialog == null) {
            Bundle intent_bundle = getIntent().getBundleExtra("response_bundle");
            mDialog = new SmartCardPinDialog(this, intent_bundle);
            mDialog.showDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.Log.d(TAG, "onStop");

        final Bundle extras = getIntent().getBundleExtra("response_bundle");

        // Stopping for good reports onCanceled to the binder from PinManager, so a caller blocked
        // waiting for a reply is released. A stop that is not finishing (screen off) keeps the
        // dialog and the caller waiting for its answer.
        IBinder binder = extras.getBinder("response");
        if (binder != null && isFinishing()) {
            IPinResponseCallback response = IPinResponseCallback.Stub.asInterface(binder);
            try {
                Utils.Log.d(TAG, "**************************** Cancelling the PINPAD ***************");
                response.onCanceled();
            } catch (RemoteException e) {
                Utils.Log.d(TAG, "PINPAD: Catch");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Utils.Log.d(TAG, "onUserLeaveHint");
        // Leaving the activity finishes it, which leads to onStop and the cancel there.
        finish();
    }
}
