/*
 * Exercises PinManager.getPin, which the tests run on a worker thread and which waits while the
 * test answers the pad PinDialogHostActivity shows. The tests cover the cached PIN and the two
 * things that drop it, a pad that survives its host stopping, the Clear and Cancel buttons, an
 * empty entry and a wrong PIN, which must also start the status screen.
 */
package com.sec.enterprise.mdm.sc.bai.pin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.sec.enterprise.mdm.sc.bai.CardTestBase;
import com.sec.enterprise.mdm.sc.bai.ConnectionManager;
import com.sec.smartcard.manager.R;
import com.sec.smartcard.pinservice.PinVerifierStatusDialogHostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Future;

public class PinManagerTest extends CardTestBase {

    private Future<byte[]> askPin() {
        // The Future completes only after the pad is answered, so each test starts it before
        // opening the pad.
        return background(() -> PinManager.getInstance(app).getPin());
    }

    @Test
    public void verifiedPinIsCachedUntilTheAlarmOrAReset() throws Exception {
        Future<byte[]> first = askPin();
        answerPinPad(PIN);
        assertArrayEquals(PIN.getBytes(), await(first));

        assertArrayEquals(PIN.getBytes(), await(askPin()));
        assertNull("cached PIN asks no pad", shadowOf(app).getNextStartedActivity());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the scheduled alarm's PendingIntent by hand and idle delivers it; the next getPin
        // then shows the pad again, so the alarm ended the cached PIN.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        Future<byte[]> afterAlarm = askPin();
        answerPinPad(PIN);
        assertArrayEquals(PIN.getBytes(), await(afterAlarm));

        // reset on ConnectionManager must also drop the cached PIN, as the new pad shows.
        ConnectionManager.getInstance(app).reset();
        Future<byte[]> afterReset = askPin();
        answerPinPad(PIN);
        assertArrayEquals(PIN.getBytes(), await(afterReset));
    }

    @Test
    public void padStoppedByTheScreenGoingOffStillAnswersWithThePin() throws Exception {
        Future<byte[]> pin = askPin();
        // The host is built here rather than through openPinPad so the test keeps its controller.
        ActivityController<PinDialogHostActivity> host =
                Robolectric.buildActivity(PinDialogHostActivity.class, nextStartedActivity()).setup();
        idle();
        // Pause, stop and back to resume, as the screen turning off and on does; the same latest
        // dialog must still deliver the PIN.
        host.pause().stop().restart().start().resume();
        AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
        typeOnPad(pad, PIN);
        press(pad, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(PIN.getBytes(), await(pin));
    }

    @Test
    public void clearEmptiesThePadAndCancelGivesNullQuietly() throws Exception {
        Future<byte[]> pin = askPin();
        AlertDialog pad = openPinPad();
        typeOnPad(pad, "12");
        TextView number = pad.findViewById(R.id.number);
        assertEquals("12", number.getText().toString());
        // Neutral clears the typed digits; negative then cancels, giving null with no status
        // activity started.
        press(pad, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", number.getText().toString());
        press(pad, DialogInterface.BUTTON_NEGATIVE);
        assertNull(await(pin));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyPinGivesNullQuietly() throws Exception {
        Future<byte[]> pin = askPin();
        press(openPinPad(), DialogInterface.BUTTON_POSITIVE);
        assertNull(await(pin));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPinGivesNullAndShowsInvalidPin() throws Exception {
        Future<byte[]> pin = askPin();
        answerPinPad("999999");
        assertNull(await(pin));
        // Unlike cancel and an empty entry, a wrong PIN starts
        // PinVerifierStatusDialogHostActivity, which must show the invalid-PIN string.
        Intent status = nextStartedActivity();
        assertEquals(PinVerifierStatusDialogHostActivity.class.getName(), status.getComponent().getClassName());
        Robolectric.buildActivity(PinVerifierStatusDialogHostActivity.class, status).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sc_pin_dialog_invalidpin), shadowOf(dialog).getMessage().toString());
    }
}
