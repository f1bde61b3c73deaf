/*
 * Lists every certificate in the certificate table as a selectable entry titled by its alias and
 * shows a certificate's parsed details in a dialog when it is tapped. onResume rebuilds the list
 * from storage and fills an alias-to-bytes map, which the click handler reads to find the encoded
 * certificate. The dialog parses those bytes as X.509 and shows the certificate's text form.
 */
package com.sec.smartcard.pinservice;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.smartcard.manager.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @file SmartCardViewCertificates.java
 * @note
 * Lists all installed certificates from a smart card
 * Display details of any certificate on selection
 */

public class SmartCardViewCertificates extends PreferenceActivity{

    static final String TAG = "SmartCardViewCertificates";

    /**
     * Maps each alias to its encoded certificate bytes; it is filled in onResume and read on
     * click. Entries are overwritten by alias and never cleared, so two certificates with one
     * alias keep only the later bytes.
     */
    private Map<String, byte[]> mCertificateCacheMap = new HashMap<String, byte[]>();

    @Override
    public void onCreate(Bundle savedInstanceState){

       super.onCreate(savedInstanceState);
       addPreferencesFromResource(R.layout.smartcard_view_certificate);
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceScreen root = this.getPreferenceScreen();

        // Cleared first because onResume runs on every return to the screen and would otherwise
        // append duplicate entries.
        root.removeAll();

        String columns[] =  {SmartCardStorage.CUID,SmartCardStorage.CERTALIASNAME, SmartCardStorage.CERTIFICATE};
        ArrayList<ContentValues> values = SmartCardStorage.getInstance(getApplicationContext()).get_all_card_certs_info(SmartCardStorage.SMARTCARDCERTIFICATETABLE, columns, null);
        if(values!= null && values.size() > 0)
        {
            // One selectable entry per certificate alias
            for(int i=0;i<values.size();i++) {
                mCertificateCacheMap.put(values.get(i).getAsString(SmartCardStorage.CERTALIASNAME), values.get(i).getAsByteArray(SmartCardStorage.CERTIFICATE));
                Preference p_viewcerts = new Preference(this);
                p_viewcerts.setKey(values.get(i).getAsString(SmartCardStorage.CERTALIASNAME));
                p_viewcerts.setTitle(values.get(i).getAsString(SmartCardStorage.CERTALIASNAME));
                p_viewcerts.setSelectable(true);
                root.addPreference(p_viewcerts);
            }
        } else {
            Utils.Log.e(TAG, "Unable to get cert info details");
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference)
    {
        // The preference key is the alias, which is also the map key and the dialog title.
        String key = preference.getKey();
        showDialog(mCertificateCacheMap.get(key), key);
        return true;
    }

    private void showDialog(byte[] req_cert, String cert_nm)
    {
        LayoutInflater li = LayoutInflater.from(SmartCardViewCertificates.this);
        View temp = li.inflate(R.layout.smartcard_cert_info_dialog, null);
        // R.id.helpText1 is used to show the cert info
        TextView cert_info = temp.findViewById(R.id.helpText1);

        // If parsing fails, the exception is only logged and the dialog still opens with the title
        // and the layout's default text.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream is = new ByteArrayInputStream(req_cert);
            X509Certificate pubcert = (X509Certificate) cf.generateCertificate(is);
            cert_info.setText(pubcert.toString());
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(cert_nm)
            .setView(temp)
            .create();
        dialog.show();
    }
}
