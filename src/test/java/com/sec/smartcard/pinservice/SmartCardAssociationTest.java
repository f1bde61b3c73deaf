/*
 * Drives SmartCardAssociation through registration and unregistration with the virtual card and
 * checks the storage it leaves. Most tests type the PIN through association, wait with afterTask
 * until the screen finishes or its header changes, and compare the header with the expected
 * message string. Others cover a second registration, a rotation mid-task, the card leaving during
 * registration, repeated wrong PINs up to the lock, a blank PIN and a card image without a signing
 * certificate.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.enterprise.mdm.sc.bai.CardTestBase;
import com.sec.enterprise.mdm.sc.bai.ConnectionManager;
import com.sec.smartcard.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import stubs.card.VirtualCard;

public class SmartCardAssociationTest extends CardTestBase {

    private String header(SmartCardAssociation screen) {
        return ((TextView) screen.findViewById(R.id.headerText)).getText().toString();
    }

    /**
     * The caller passes the header shown before the task; any other header, or the screen
     * finishing, ends the wait, and the header at that moment is returned.
     */
    private String afterTask(SmartCardAssociation screen, String initialHeader) {
        waitFor("the PIN check", () -> screen.isFinishing() || !header(screen).equals(initialHeader));
        return header(screen);
    }

    @Test
    public void registerStoresTheCardAndItsCertificates() {
        registerCard();
        assertEquals(app.getString(R.string.sc_pin_dialog_registersuccess), ShadowToast.getTextOfLatestToast());
        SmartCardStorage storage = SmartCardStorage.getInstance(app);
        assertTrue(SmartCardStorage.isAnyCardRegistered(app));
        ContentValues card = storage.get(SmartCardStorage.SMARTCARDREGISTRATIONTABLE, null, null);
        assertEquals("VC00001234", card.getAsString(SmartCardStorage.CUID));
        // CARDINFO holds a serialized SmartCardInfo, turned back into an object to check its label
        // and maximum PIN length.
        SmartCardInfo info = (SmartCardInfo) SmartCardStorage.deserializeObject(card.getAsByteArray(SmartCardStorage.CARDINFO));
        assertEquals("Virtual PIV Card", info.label);
        assertEquals(8, info.MaximumPinLength);

        Set<String> aliases = new HashSet<String>();
        ArrayList<ContentValues> certs = storage.get_all_card_certs_info(SmartCardStorage.SMARTCARDCERTIFICATETABLE, null, null);
        for (ContentValues cert : certs) {
            aliases.add(cert.getAsString(SmartCardStorage.CERTALIASNAME));
        }
        assertEquals(Set.of("Identity", "Encryption"), aliases);
        assertEquals("Identity", storage.getDigitalSignatureCert());

        SmartCardAssociation again = association(REGISTER_ACTION, PIN).get();
        assertEquals("the card is registered already", app.getString(R.string.sc_pin_dialog_registererror),
                afterTask(again, app.getString(R.string.sc_choose_your_pin_header)));
        // Still two certificate rows after the refused second registration.
        assertEquals(2, storage.get_all_card_certs_info(SmartCardStorage.SMARTCARDCERTIFICATETABLE, null, null).size());
    }

    @Test
    public void registerEndsOnTheScreenShownAfterARotation() {
        ActivityController<SmartCardAssociation> controller;
        // The test thread holds the ConnectionManager instance's monitor while Next is clicked and
        // the activity recreated, so any work that synchronizes on it waits until the rotation is
        // done and its result reaches the new activity.
        synchronized (ConnectionManager.getInstance(app)) {
            controller = association(REGISTER_ACTION, PIN);
            controller.recreate();
        }
        waitFor("the register toast", () -> ShadowToast.getLatestToast() != null);
        assertTrue(controller.get().isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cardRemovedBeforeItsInformationIsReadGivesCardError() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The card leaves the reader once its certificates are read, at the line register logs then.
        PrintStream log = ShadowLog.stream;
        // ShadowLog.stream is static, so the original is restored in finally and later tests do
        // not keep switching the reader.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.contains("Retrieve total cert")) {
                    System.setProperty("bm.reader", "none");
                }
                super.println(line);
            }
        };
        try {
            SmartCardAssociation screen = association(REGISTER_ACTION, PIN).get();
            assertEquals(app.getString(R.string.sc_pin_dialog_carderror),
                    afterTask(screen, app.getString(R.string.sc_choose_your_pin_header)));
        } finally {
            ShadowLog.stream = log;
        }
        // A card error midway must leave nothing registered.
        assertFalse(SmartCardStorage.isAnyCardRegistered(app));
    }

    @Test
    public void wrongPinByKeyboardDoneShowsInvalidPinThenTheLockedCard() {
        // Built directly so the controller stays at hand for the lifecycle round trips below.
        ActivityController<SmartCardAssociation> controller = Robolectric.buildActivity(SmartCardAssociation.class,
                new android.content.Intent(REGISTER_ACTION)).setup();
        SmartCardAssociation screen = controller.get();
        EditText entry = screen.findViewById(R.id.password_entry);
        String initial = header(screen);
        String invalid = app.getString(R.string.sc_pin_dialog_invalidpin);
        // Each round types a wrong PIN and presses Done; the first waits for a change from the
        // initial header, later ones for a change from the pending text set at the end of the
        // round before, since the invalid-PIN header would otherwise match already. After
        // MAX_PIN_TRIES rounds the right PIN gets the card-locked header and the screen stays
        // open.
        for (int attempt = 0; attempt < VirtualCard.MAX_PIN_TRIES; attempt++) {
            entry.setText("999999");
            assertTrue(screen.onEditorAction(entry, EditorInfo.IME_ACTION_DONE, null));
            assertEquals(invalid, afterTask(screen, attempt == 0 ? initial : "pending"));
            // A stop and restart after the task must not bring a progress dialog back.
            controller.pause().stop().restart().start().resume();
            assertFalse("no progress dialog on return", ShadowDialog.getLatestDialog().isShowing());
            ((TextView) screen.findViewById(R.id.headerText)).setText("pending");
        }
        entry.setText(PIN);
        assertTrue(screen.onEditorAction(entry, EditorInfo.IME_ACTION_DONE, null));
        assertEquals(app.getString(R.string.sc_pin_dialog_cardlocked), afterTask(screen, "pending"));
        assertFalse(screen.isFinishing());
        assertFalse(SmartCardStorage.isAnyCardRegistered(app));
    }

    @Test
    public void emptyPinDoesNothing() {
        // A PIN of three spaces counts as empty; idle gives any posted work the chance to run
        // before checking that nothing changed and no dialog was ever made.
        SmartCardAssociation screen = association(REGISTER_ACTION, "   ").get();
        idle();
        assertEquals(app.getString(R.string.sc_choose_your_pin_header), header(screen));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cardWithoutDigitalSignatureCertificateGivesRegisterError() {
        // Swaps card.p12 for nosign.p12 in the configured image path, so that path must contain
        // card.p12 for the other image to load.
        VirtualCard.load(System.getProperty("bm.card.image").replace("card.p12", "nosign.p12"));
        SmartCardAssociation screen = association(REGISTER_ACTION, PIN).get();
        assertEquals(app.getString(R.string.sc_pin_dialog_registererror),
                afterTask(screen, app.getString(R.string.sc_choose_your_pin_header)));
        assertFalse(SmartCardStorage.isAnyCardRegistered(app));
    }

    @Test
    public void unregisterWithPinClearsTheRegistration() {
        registerCard();
        SmartCardAssociation screen = association(UNREGISTER_ACTION, PIN).get();
        waitFor("unregistration", screen::isFinishing);
        assertEquals(app.getString(R.string.sc_pin_dialog_unregistersuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(SmartCardStorage.isAnyCardRegistered(app));
    }
}
