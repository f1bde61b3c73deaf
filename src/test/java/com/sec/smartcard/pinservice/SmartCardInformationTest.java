/*
 * Registers the card, opens SmartCardInformation and checks each preference summary against the
 * virtual card's values, then follows the certificates entry to SmartCardViewCertificates and
 * opens the Identity certificate's dialog.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.sec.enterprise.mdm.sc.bai.CardTestBase;
import com.sec.smartcard.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SmartCardInformationTest extends CardTestBase {

    @Test
    public void showsTheRegisteredCardAndOpensItsCertificates() {
        registerCard();
        SmartCardInformation info = Robolectric.buildActivity(SmartCardInformation.class,
                new Intent("com.sec.smartcard.pinservice.action.SMARTCARDINFORMATION")).setup().get();
        PreferenceScreen screen = info.getPreferenceScreen();
        // Each row is a preference key and its expected summary; the key doubles as the assertion
        // message, so a failure names the preference.
        String[][] expected = {
                {"smartcardcuid", "VC00001234"}, {"smartcardlabel", "Virtual PIV Card"},
                {"smartcardmanufacture", "Virtual Card Works"}, {"smartcardmodel", "VC-2048"},
                {"smartcardserialnum", "VC00001234"}, {"smartcardhwversion", "1.0"},
                {"smartcardfwversion", "2.1"}};
        for (String[] row : expected) {
            assertEquals(row[0], row[1], screen.findPreference(row[0]).getSummary().toString());
        }

        info.onPreferenceTreeClick(screen, screen.findPreference("smartcardcerts"));
        Intent viewCerts = shadowOf(app).getNextStartedActivity();
        // The started intent is resolved through the package manager, so the check holds whether
        // it names its target directly or by action.
        ResolveInfo target = app.getPackageManager().resolveActivity(viewCerts, 0);
        assertEquals(SmartCardViewCertificates.class.getName(), target.activityInfo.name);

        SmartCardViewCertificates certs = Robolectric.buildActivity(SmartCardViewCertificates.class, viewCerts)
                .setup().get();
        PreferenceScreen list = certs.getPreferenceScreen();
        // Two entries, one for each certificate the registration stored.
        assertEquals(2, list.getPreferenceCount());
        certs.onPreferenceTreeClick(list, list.findPreference("Identity"));
        // The dialog's helpText1 view carries the certificate details, checked here only for the
        // CN=Identity subject.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Identity", shadowOf(dialog).getTitle().toString());
        String text = ((TextView) dialog.findViewById(R.id.helpText1)).getText().toString();
        assertTrue(text, text.contains("CN=Identity"));
    }
}
