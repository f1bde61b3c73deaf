/*
 * Shows the registered smart card's details as a read-only preference list and links to the
 * certificate viewer. The preference layout is inflated once in onCreate, while
 * display_info_category refills it on every onResume from the first row of the registration table
 * in SmartCardStorage. The card details come from a serialized SmartCardInfo blob in that row, and
 * the CUID is read from its own column. Tapping the certificates entry starts the viewer activity
 * by action name, while the other entries are disabled and do nothing.
 */
package com.sec.smartcard.pinservice;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.smartcard.manager.R;

/**
 * @file SmartCardInformation.java
 * @note
 * Display smart card registration information
 */


public class SmartCardInformation extends PreferenceActivity{

    static final String TAG = "SmartCardInformation";

    // Smart card information extras
    public static final String CARDINFO_CERT_STARTDATE = "cert_startdate";
    public static final String CARDINFO_CERT_ENDDATE = "cert_enddate";
    public static final String CARDINFO_CERT_SERIALNUMBER = "certificate_serialnumber";
    public static final String CARDINFO_CERT_NAME = "cert_name";

    // General Information
    public static final String CARDINFO_LABEL = "label";
    public static final String CARDINFO_MANUFACTURE = "manufacture";
    public static final String CARDINFO_MODEL = "model";
    public static final String CARDINFO_SERIALNUMBER = "serialnumber";
    public static final String CARDINFO_HWVERSION = "hwversion";
    public static final String CARDINFO_FWVERSION = "fwversion";
    public static final String CARDINFO_FLAGS = "flags";
    public static final String CARDINFO_MINPINLEN = "minpinlen";
    public static final String CARDINFO_MAXPINLEN = "maxpinlen";

    /**
     * Preference keys for entries in the smartcard_information resource; those read in
     * display_info_category must match keys declared there, because findPreference returns null
     * for a key it cannot find.
     */
    private static final String KEY_SMARTCARD_CUID = "smartcardcuid";
    private static final String KEY_SMARTCARD_LABEL = "smartcardlabel";
    private static final String KEY_SMARTCARD_MANUFACTURE = "smartcardmanufacture";
    private static final String KEY_SMARTCARD_MODEL = "smartcardmodel";
    private static final String KEY_SMARTCARD_SERIAL_NUM = "smartcardserialnum";
    private static final String KEY_SMARTCARD_HW_VERSION = "smartcardhwversion";
    private static final String KEY_SMARTCARD_FW_VERSION = "smartcardfwversion";
    private static final String KEY_SMARTCARD_CERTS = "smartcardcerts";
    private static final String KEY_SMARTCARD_HELP = "smartcardhelp";

    private static final String SUMMARY_SMARTCARD_CERTS = "View smart card certificates";

    /**
     * Intent actions; the certificate list is opened by action name, so some activity must match
     * the action or startActivity throws, which onPreferenceTreeClick catches.
     */
    private static final String INTENT_SMARTCARD_REGISTER = "com.sec.smartcard.pinservice.action.REGISTERSMARTCARD";
    private static final String INTENT_SMARTCARD_UNREGISTER = "com.sec.smartcard.pinservice.action.UNREGISTERSMARTCARD";
    private static final String INTENT_SMARTCARD_VIEW_CERTS = "com.sec.smartcard.pinservice.action.SMARTCARDVIEWCERTS";
    private static final String INTENT_SMARTCARD_HELP = "com.sec.smartcard.pinservice.action.SMARTCARDHELPPAGE";


    @Override
    public void onCreate(Bundle savedInstanceState){

       super.onCreate(savedInstanceState);
       addPreferencesFromResource(R.layout.smartcard_information);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled on each resume rather than once in onCreate, so a card registered or removed
        // while this screen was in the background shows up when the user returns.
        display_info_category();
    }

    /**
     * Fills the preferences from storage. Passing null as the CUID makes get query the whole table
     * and return only the first row, so only one card is shown even when several are registered.
     * An empty result leaves the layout's entries as declared and just logs.
     */
    private void display_info_category() {
        PreferenceScreen root = this.getPreferenceScreen();

        Preference p_cuid = root.findPreference(KEY_SMARTCARD_CUID);

        Preference p_label = root.findPreference(KEY_SMARTCARD_LABEL);

        Preference p_manufacture = root.findPreference(KEY_SMARTCARD_MANUFACTURE);

        Preference p_model = root.findPreference(KEY_SMARTCARD_MODEL);

        Preference p_serialnum = root.findPreference(KEY_SMARTCARD_SERIAL_NUM);

        Preference p_hwversion = root.findPreference(KEY_SMARTCARD_HW_VERSION);

        Preference p_fwversion = root.findPreference(KEY_SMARTCARD_FW_VERSION);

        Preference p_viewcerts = root.findPreference(KEY_SMARTCARD_CERTS);

        String columns[] =  {SmartCardStorage.CUID, SmartCardStorage.CARDINFO};
        SmartCardStorage smartcard_storage = SmartCardStorage.getInstance(getApplicationContext());
        ContentValues values = smartcard_storage.get(SmartCardStorage.SMARTCARDREGISTRATIONTABLE, columns, null);
        if(values != null && values.size() > 0)
        {
            // deserializeObject returns null when the bytes cannot be read back as an object,
            // which is why each field below falls back to a null summary instead of reading
            // cardinfo.
            SmartCardInfo cardinfo = (SmartCardInfo)SmartCardStorage.deserializeObject(values.getAsByteArray(SmartCardStorage.CARDINFO));

            // The key is set to the same value that onPreferenceTreeClick compares against, and
            // this is the only entry made selectable here.
            p_viewcerts.setKey(KEY_SMARTCARD_CERTS);
            p_viewcerts.setTitle(R.string.smartcard_view_cert);
            p_viewcerts.setSummary(SUMMARY_SMARTCARD_CERTS);
            p_viewcerts.setSelectable(true);

            p_cuid.setKey(KEY_SMARTCARD_CUID);
            p_cuid.setTitle(R.string.smartcard_cuid);
            p_cuid.setSummary( values.getAsString(SmartCardStorage.CUID) );
            // Disabled entries are greyed out and fire no clicks, so the info rows act as
            // read-only text.
            p_cuid.setEnabled(false);

            p_label.setKey(KEY_SMARTCARD_LABEL);
            p_label.setTitle(R.string.smartcard_label);
            if(cardinfo == null) {
                p_label.setSummary(null);
            } else {
                p_label.setSummary( cardinfo.label );
            }
            p_label.setEnabled(false);

            p_manufacture.setKey(KEY_SMARTCARD_MANUFACTURE);
            p_manufacture.setTitle(R.string.smartcard_manufacture);
            if(cardinfo == null) {
                p_manufacture.setSummary(null);
            } else {
                p_manufacture.setSummary( cardinfo.manufacture );
            }
            p_manufacture.setEnabled(false);

            p_model.setKey(KEY_SMARTCARD_MODEL);
            p_model.setTitle(R.string.smartcard_model);
            if(cardinfo == null) {
                p_model.setSummary(null);
            } else {
                p_model.setSummary( cardinfo.model );
            }
            p_model.setEnabled(false);

            p_serialnum.setKey(KEY_SMARTCARD_SERIAL_NUM);
            p_serialnum.setTitle(R.string.smartcard_serial_num);
            if(cardinfo == null) {
                p_serialnum.setSummary(null);
            } else {
                p_serialnum.setSummary(cardinfo.serialNumber);
            }
            p_serialnum.setEnabled(false);

            p_hwversion.setKey(KEY_SMARTCARD_HW_VERSION);
            p_hwversion.setTitle(R.string.smartcard_hw_version);
            if(cardinfo == null) {
                p_hwversion.setSummary(null);
            } else {
                p_hwversion.setSummary( cardinfo.hwVersion );
            }
            p_hwversion.setEnabled(false);

            p_fwversion.setKey(KEY_SMARTCARD_FW_VERSION);
            p_fwversion.setTitle(R.string.smartcard_fw_version);
            if(cardinfo == null) {
                p_fwversion.setSummary(null);
            } else {
                p_fwversion.setSummary( cardinfo.fwVersion );
            }
            p_fwversion.setEnabled(false);

        } else {
            Utils.Log.e(TAG, "Unable to get cardinfo details");
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference)
    {
        // Returns true for any key handled without an exception, including keys other than the
        // certificates one, which are simply ignored.
        boolean ret = true;
        String key = preference.getKey();
        // A failed launch, such as no activity matching the action, or a null key making equals
        // throw, is caught here and reported as false.
        try{

            Intent intent = new Intent();
            if(key.equals(KEY_SMARTCARD_CERTS)){
                intent.setAction(INTENT_SMARTCARD_VIEW_CERTS);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
