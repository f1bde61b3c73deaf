/*
 * Registers the card, opens TestActivity from a launcher intent and clicks each menu item,
 * answering the PIN pad once for Verify PIN and then checking each item's success toast or, for
 * token info, a log line.
 */
package com.sec.enterprise.mdm.sc.bai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sec.smartcard.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TestActivityTest extends CardTestBase {

    private void run(TestActivity screen, int item, String toast) {
        assertTrue(shadowOf(screen).clickMenuItem(item));
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void everyMenuItemSucceedsOnTheCard() {
        registerCard();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TestActivity.class.getName());
        TestActivity screen = Robolectric.buildActivity(TestActivity.class, launcher).setup().get();

        // Only this item gets a pad answered, so the items after it must finish without asking for
        // the PIN again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_verifyPIN));
        answerPinPad(PIN);
        waitFor("testPIN", () -> "testPIN success".equals(ShadowToast.getTextOfLatestToast()));
        run(screen, R.id.action_encrypt, "testEncrypt success");
        run(screen, R.id.action_decrypt, "testDecrypt success");
        run(screen, R.id.action_getcertchain, "testGetCertChain success");
        run(screen, R.id.action_getAllAliases, "testGetAllAlias success");

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_getTokenInfo));
        // Token info shows no toast; the test looks instead for a success log under tag
        // ucsBai_Test naming the label and firmware version.
        waitFor("token info", () -> ShadowLog.getLogsForTag("ucsBai_Test").stream()
                .anyMatch(log -> log.msg.startsWith("success CardInfo") && log.msg.contains("Virtual PIV Card")
                        && log.msg.contains("firmwareVersion=2.1")));
    }
}
