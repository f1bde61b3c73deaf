/*
 * Checks that SmartcardCredentialSettings follows the registration state: with no card it shows
 * Not registered on a disabled status entry and offers only register, which opens
 * SmartCardAssociation; with a card it shows Registered, opens the information screen from the
 * status entry, and starts unregistration at a stored lock quality of 0 but shows a warning
 * instead at a nonzero one.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.sec.enterprise.mdm.sc.bai.CardTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.ShadowLockPatternUtils;

public class SmartcardCredentialSettingsTest extends CardTestBase {

    private SmartcardCredentialSettings launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.sec.smartcard.manager", SmartcardCredentialSettings.class.getName());
        return Robolectric.buildActivity(SmartcardCredentialSettings.class, launcher).setup().get();
    }

    private static void click(SmartcardCredentialSettings settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The assertion requires the activity to report each click as handled.
        assertTrue(settings.onPreferenceTreeClick(screen, screen.findPreference(key)));
    }

    @Test
    public void withoutCardShowsNotRegisteredAndRegisterOpensAssociation() {
        SmartcardCredentialSettings settings = launch();
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference status = screen.findPreference("smartcardstatus");
        assertEquals("Not registered", status.getSummary().toString());
        assertFalse(status.isEnabled());
        // Without a card the unregister entry is absent from the screen, not just disabled.
        assertNull(screen.findPreference("smartcardunregister"));

        click(settings, "smartcardregister");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(REGISTER_ACTION, started.getAction());
        assertEquals(SmartCardAssociation.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withCardShowsRegisteredAndUnregisterHonoursTheLockQuality() {
        registerCard();
        // Drops the activity starts left over from registration, so the next reads see only what
        // the settings screen starts.
        shadowOf(app).clearNextStartedActivities();
        SmartcardCredentialSettings settings = launch();
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference status = screen.findPreference("smartcardstatus");
        assertEquals("Registered", status.getSummary().toString());
        assertTrue(status.isEnabled());
        assertNull(screen.findPreference("smartcardregister"));

        click(settings, "smartcardstatus");
        assertEquals("com.sec.smartcard.pinservice.action.SMARTCARDINFORMATION",
                shadowOf(app).getNextStartedActivity().getAction());

        // With this nonzero stored quality the unregister click must stop at a warning dialog and
        // start nothing.
        ShadowLockPatternUtils.setStoredQuality(458752);
        click(settings, "smartcardunregister");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        assertEquals(app.getString(com.sec.smartcard.manager.R.string.smartcard_opt_warning_lockscreen_set),
                shadowOf(warning).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // At quality 0 the same click goes straight to the unregister action.
        ShadowLockPatternUtils.setStoredQuality(0);
        click(settings, "smartcardunregister");
        assertEquals(UNREGISTER_ACTION, shadowOf(app).getNextStartedActivity().getAction());
    }
}
