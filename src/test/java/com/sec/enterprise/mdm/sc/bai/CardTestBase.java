/*
 * Base for the Robolectric tests that run the app against the virtual card. freshDevice resets the
 * singletons, reader properties and card before each test. Card work then goes to a worker thread
 * through background, while waitFor, await and nextStartedActivity keep the test thread turning
 * the main looper until a result shows. The PIN-pad and association helpers act the user's part on
 * top of these waits.
 */
package com.sec.enterprise.mdm.sc.bai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sec.enterprise.mdm.sc.bai.pin.PinDialogHostActivity;
import com.sec.enterprise.mdm.sc.bai.pin.PinManager;
import com.sec.smartcard.manager.R;
import com.sec.smartcard.pinservice.SmartCardAssociation;
import com.sec.smartcard.pinservice.SmartCardStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import stubs.card.VirtualCard;
import stubs.host.AndroidKeyStoreProvider;

/**
 * Puts the host in the state a device starts in: a fresh card in a wired reader, the platform's
 * key store, and none of the app's process-wide singletons left from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CardTestBase {
    public static final String PIN = "123456";
    public static final String REGISTER_ACTION = "com.sec.smartcard.pinservice.action.REGISTERSMARTCARD";
    public static final String UNREGISTER_ACTION = "com.sec.smartcard.pinservice.action.UNREGISTERSMARTCARD";
    /**
     * Upper bound for every waitFor, and so for await and nextStartedActivity: after 30000 ms the
     * test fails.
     */
    private static final long TIMEOUT_MS = 30000;

    protected Application app;
    /**
     * A cached pool adds a thread whenever all are busy, so a second background task never queues
     * behind one that is blocked on the main looper.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();

    @Before
    public void freshDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        // Each named static field is set to null, dropping whatever instance an earlier test left
        // there.
        clearStatic(ConnectionManager.class, "mConnMgr");
        clearStatic(PinManager.class, "mPinManager");
        clearStatic(CertificateCache.class, "mCertCache");
        clearStatic(SmartCardStorage.class, "mSmartcardStorage");
        // System properties live as long as the JVM, so the values tests change (a bluetooth
        // reader, bm.pcsc.installed false) are set back here before each test.
        System.setProperty("bm.reader", "wired");
        System.setProperty("bm.pcsc.installed", "true");
        VirtualCard.linkBluetooth(false);
        VirtualCard.load(System.getProperty("bm.card.image"));
    }

    /**
     * Works on private fields too; a wrong name throws NoSuchFieldException and fails the setup.
     */
    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs work off the main thread, as card operations must be. */
    protected <T> Future<T> background(Callable<T> work) {
        return worker.submit(work);
    }

    /** Drives the main looper until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked only after idle, so main-thread callbacks it depends on have
        // run; with a 5 ms sleep between rounds, the 30000 ms limit allows about 6000 rounds.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T> T await(Future<T> result) throws Exception {
        // Waiting here instead of calling get at once keeps the main looper turning, which the
        // worker may need before it can finish; get then returns the value or throws the work's
        // exception wrapped in ExecutionException.
        waitFor("background work", result::isDone);
        return result.get();
    }

    /** The next activity the app started, waiting for it while the main looper runs. */
    protected Intent nextStartedActivity() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps it
        // for the caller, since the lambda cannot assign a local.
        waitFor("an activity start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Does the launcher's part for the PIN pad PinManager started, then types pin and presses OK. */
    protected AlertDialog openPinPad() {
        Intent intent = nextStartedActivity();
        assertEquals(PinDialogHostActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from the started intent takes the place of the system launching
        // it; idle then lets it show its dialog.
        Robolectric.buildActivity(PinDialogHostActivity.class, intent).setup();
        idle();
        AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(pad);
        return pad;
    }

    protected static void typeOnPad(AlertDialog pad, String digits) {
        int[] keys = {R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9};
        for (char digit : digits.toCharArray()) {
            // digit - '0' picks the key, so '7' maps to R.id.n7; any character outside 0 to 9
            // gives an index outside the array and throws.
            pad.findViewById(keys[digit - '0']).performClick();
        }
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    protected void answerPinPad(String pin) {
        AlertDialog pad = openPinPad();
        typeOnPad(pad, pin);
        press(pad, DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens SmartCardAssociation with the action, types the PIN and presses Next. */
    protected ActivityController<SmartCardAssociation> association(String action, String pin) {
        // setPackage keeps the intent inside this app, and setup takes the activity through
        // create, start and resume before the PIN is entered; the click starts the work without
        // waiting, so callers wait for the outcome.
        ActivityController<SmartCardAssociation> controller = Robolectric.buildActivity(
                SmartCardAssociation.class, new Intent(action).setPackage(app.getPackageName())).setup();
        SmartCardAssociation screen = controller.get();
        ((EditText) screen.findViewById(R.id.password_entry)).setText(pin);
        screen.findViewById(R.id.next_button).performClick();
        return controller;
    }

    /** Registers the card in the reader as the user does, and waits until the screen closes. */
    protected void registerCard() {
        SmartCardAssociation screen = association(REGISTER_ACTION, PIN).get();
        waitFor("registration", screen::isFinishing);
    }
}
