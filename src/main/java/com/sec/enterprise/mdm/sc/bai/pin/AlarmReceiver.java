/*
 * Clears PinManager's cached PIN when the expiry alarm that PinManager.setAlarm schedules is
 * delivered. Broadcasts with any other action are ignored.
 */
package com.sec.enterprise.mdm.sc.bai.pin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.enterprise.mdm.sc.bai.Utils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            Utils.Log.e("AlarmReceiver", "On Receive: intent or tokenId is null");
            return;
        }

        String action = intent.getAction();
        // Only the action PinManager sets on its alarm intent clears the cache.
        if (PinManager.BROADCAST_ALARM_ACTION.equals(action)) {
            Utils.Log.e("AlarmReceiver", "On Receive: reset Pin cache");
            PinManager.getInstance(context).clearCachePin();
        }
    }
}
