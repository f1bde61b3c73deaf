/*
 * Shows the smart card credential settings screen and keeps its association category in step with
 * whether any card is registered. On each resume it removes the register and unregister entries,
 * then adds back exactly one of them and enables the status entry only when SmartCardStorage
 * reports a registered card. Clicks are routed by preference key to explicit intents for
 * activities in the smart card manager package. Unregistering is first checked against the stored
 * keyguard password quality, and a warning dialog is shown instead when that check matches. The
 * other lifecycle overrides only log.
 */
package com.sec.smartcard.pinservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.android.internal.widget.LockPatternUtils;
import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.smartcard.manager.R;

public class SmartcardCredentialSettings extends PreferenceActivity {
    
    static final String TAG = "CredentialSettings";
    /**
     * The register and unregister keys are assigned to preferences built at runtime in onResume
     * and matched again in onPreferenceTreeClick, so both places must use these constants.
     */
    private static final String KEY_SMARTCARD_REGISTER = "smartcardregister";
    private static final String KEY_SMARTCARD_UNREGISTER = "smartcardunregister";
    /**
     * The status preference comes from the XML resource and is looked up by this key without null
     * checks, so the resource must declare it.
     */
    private static final String KEY_SMARTCARD_STATUS = "smartcardstatus";
    private static final String INTENT_SMARTCARD_REGISTER = "com.sec.smartcard.pinservice.action.REGISTERSMARTCARD";
    private static final String INTENT_SMARTCARD_UNREGISTER = "com.sec.smartcard.pinservice.action.UNREGISTERSMARTCARD";
    private static final String INTENT_SMARTCARD_INFORMATION = "com.sec.smartcard.pinservice.action.SMARTCARDINFORMATION";
    
 /**
  * A private shared-preferences file whose "lockscreen_type" entry is read when a preference is
  * clicked.
  */
 private static final String PREFS_NAME= "MyPrefsFile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log.i(TAG,"onCreate");
        // The resource must define the "smartcard_association" category and the status preference,
        // because onResume casts and dereferences both directly.
        addPreferencesFromResource(R.layout.smartcard_config_settings);

    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.Log.i(TAG,"onResume");
        
        PreferenceScreen ps = this.getPreferenceScreen();
        PreferenceCategory pc = (PreferenceCategory) ps.findPreference("smartcard_association");
        // To remove the registered and unregistered preferences from "smart card
        // association" category
        Preference prefReg = pc.findPreference(KEY_SMARTCARD_REGISTER);
        // Both entries are removed before one is re-added, so the category holds at most one of
        // them however often the activity resumes. Without this, every return from the association
        // screen would add another entry.
        Preference prefUnreg = pc.findPreference(KEY_SMARTCARD_UNREGISTER);

        if (prefReg != null) {
            pc.removePreference(prefReg);
        }

        if (prefUnreg != null) {
            pc.removePreference(prefUnreg);
        }
        // smart card status preference is not enabled by default.
        ps.findPreference(KEY_SMARTCARD_STATUS).setEnabled(false);
        ps.findPreference(KEY_SMARTCARD_STATUS).setSelectable(false);
        // The check runs on every resume, so coming back from SmartCardAssociation shows the new
        // registration state without recreating the activity.
        if (SmartCardStorage.isAnyCardRegistered(getApplicationContext())) {
            /*
             * Resume called from back key/after smart card association,since
             * one of the card is registered so adding unregister option to
             * association category and removing register option. Smart card
             * information option will be enabled
             */
            Preference unreg = new Preference(this);
            unreg.setEnabled(true);
            unreg.setSelectable(true);
            ps.findPreference(KEY_SMARTCARD_STATUS).setEnabled(true);
            ps.findPreference(KEY_SMARTCARD_STATUS).setSelectable(true);
            unreg.setKey(KEY_SMARTCARD_UNREGISTER);
            unreg.setTitle(R.string.smartcard_unregister);
            unreg.setSummary(R.string.smartcard_unregister_summary);
            pc.addPreference(unreg);
            ps.findPreference(KEY_SMARTCARD_STATUS).setSummary(R.string.smartcard_registered);

        } else {
            /*
             * Resume called from back key/after smart card association,Since no
             * card is registered so adding only register option to association
             * category and disabling smart card information option
             */
            Preference reg = new Preference(this);
            reg.setEnabled(true);
            reg.setSelectable(true);
            ps.findPreference(KEY_SMARTCARD_STATUS).setEnabled(false);
            ps.findPreference(KEY_SMARTCARD_STATUS).setSelectable(false);
            reg.setKey(KEY_SMARTCARD_REGISTER);
            reg.setTitle(R.string.smartcard_register);
            reg.setSummary(R.string.smartcard_register_summary);
            pc.addPreference(reg);
            ps.findPreference(KEY_SMARTCARD_STATUS).setSummary(R.string.smartcard_notregisterd);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.Log.i(TAG,"onPause called");
    
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.Log.i(TAG,"onDestroy");
    }
    @Override
    public void onStop(){
    super.onStop();
    Utils.Log.i(TAG,"onStop");
    }
    
    @Override
    public void onStart(){
    super.onStart();
    Utils.Log.i(TAG,"onStart");
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen ps, Preference pf) {
        String key = pf.getKey();
        Utils.Log.i(TAG,"key " + key);
        // Falls back to "Other" when no value is stored. Here the value is only logged.
        String type = getBaseContext().getSharedPreferences(PREFS_NAME,MODE_PRIVATE).getString("lockscreen_type","Other");
        Utils.Log.i(TAG,"lock_key type = " + type);
        try {
            Intent i = new Intent();
            if (key.equals(KEY_SMARTCARD_REGISTER)) {
                i.setAction(INTENT_SMARTCARD_REGISTER);
                // Register and unregister both target the same explicit component and differ only
                // by the action string.
                i.setClassName("com.sec.smartcard.manager", "com.sec.smartcard.pinservice.SmartCardAssociation");
                startActivity(i);
                Utils.Log.i(TAG,"activity started " + INTENT_SMARTCARD_REGISTER);
            } else if (key.equals(KEY_SMARTCARD_UNREGISTER)) {
                LockPatternUtils mLockPatternUtil = new LockPatternUtils(this);
                // Reads the quality stored for the calling user, as given by
                // UserHandle.myUserId().
                int passwordquality = mLockPatternUtil.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
                Utils.Log.i(TAG,"lock quality type = " + passwordquality);
                
                // this lock quality blocks unregistering the card
                if (passwordquality == 458752) {
                    showDialogLockIsSet();
                } else {
                    i.setAction(INTENT_SMARTCARD_UNREGISTER);
                    i.setClassName("com.sec.smartcard.manager", "com.sec.smartcard.pinservice.SmartCardAssociation");
                    startActivity(i);
                }
            } else if (key.equals(KEY_SMARTCARD_STATUS)) {
                i.setAction(INTENT_SMARTCARD_INFORMATION);
                i.setClassName("com.sec.smartcard.manager", "com.sec.smartcard.pinservice.SmartCardInformation");
                startActivity(i);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The dialog has only a title, an icon and a message, with no buttons, so the user leaves it
     * by cancelling it, for example with the back key.
     */
    private void showDialogLockIsSet() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(R.string.smartcard_opt_warning_lockscreen_set)
                .create();
        if (dialog != null) {
            dialog.show();
        }

    }
}
