/*
 * Builds a modal PIN-entry dialog over a host Activity from the pin_entry layout, with a ten-key
 * digit pad that appends into a text view. The caller's Bundle carries an IBinder under
 * "response". OK sends the trimmed entry through IPinResponseCallback.onEntry, or sends onCanceled
 * when the entry is blank, and Cancel sends onCanceled. Both buttons clear the entry and finish
 * the Activity. showDialog must run before removeDialog, because mDialog and mPinView are only
 * assigned there.
 */
package com.sec.enterprise.mdm.sc.bai.pin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.smartcard.manager.R;

import java.util.HashMap;

public class SmartCardPinDialog
{
  private static final String TAG = "SmartCardPinDialog";
  private Dialog mDialog;
  private Activity mContext;
  private TextView mPinView;
  /**
   * Read on each OK or Cancel click, so the "response" binder is looked up at click time.
   */
  private Bundle bundle;

  public SmartCardPinDialog(Activity context, Bundle bundle)
  {
    this.mContext = context;
    this.bundle = bundle;
  }

  public void showDialog()
  {
    Utils.Log.v("SmartCardPinDialog", "showDialog()");

    View textEntryView = LayoutInflater.from(this.mContext).inflate(R.layout.pin_entry, null);
    this.mPinView = textEntryView.findViewById(R.id.number);
    ((TextView)textEntryView.findViewById(R.id.statusTextID)).setText(R.string.sc_pin_dialog);
    // The constructor attaches itself to the digit buttons, so the instance need not be kept.
    new DialPadListener(textEntryView);

    // setCancelable(false) together with the key listener leaves the buttons and removeDialog as
    // the ways to close the dialog.
    this.mDialog = new AlertDialog.Builder(this.mContext).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.sc_pin_dialog_title).setView(textEntryView).setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      // Consume every key event so hardware keys cannot dismiss the dialog
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        return true;
      }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // When no binder is present the callback is skipped, but the entry is still cleared and
        // the Activity is still finished.
        IBinder binder = SmartCardPinDialog.this.bundle.getBinder("response");

        if (binder != null) {
          IPinResponseCallback response = IPinResponseCallback.Stub.asInterface(binder);
          try {
            response.onCanceled();
          }
          catch (RemoteException e) {
            // A failed remote call is only printed, and the dialog still closes.
            e.printStackTrace();
          }
        }
        SmartCardPinDialog.this.clearPinView();
        SmartCardPinDialog.this.mContext.finish();
      }
    }).setNeutralButton(R.string.clear, new DialogInterface.OnClickListener()
    {
      // The real Clear handling is installed in onShow, replacing this listener.
      public void onClick(DialogInterface dialog, int whichButton)
      {
      }
    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        IBinder binder = SmartCardPinDialog.this.bundle.getBinder("response");

        if (binder != null) {
          IPinResponseCallback response = IPinResponseCallback.Stub.asInterface(binder);
          try
          {
            // Trimming makes whitespace-only input count as blank, so it is reported as a cancel,
            // while " 1234 " is sent as "1234".
            if (SmartCardPinDialog.this.mPinView.getText().toString().trim().isEmpty()) {
              Utils.Log.d("SmartCardPinDialog", "Empty String");
              response.onCanceled();
            }
            else {
              response.onEntry(SmartCardPinDialog.this.mPinView.getText().toString().trim());
            }
          }
          catch (RemoteException e) {
            e.printStackTrace();
          }
        }
        // Clears the typed PIN from the view before the Activity goes away.
        SmartCardPinDialog.this.clearPinView();
        SmartCardPinDialog.this.mContext.finish();
      }
    }).create();

    // The neutral button only exists once the dialog is shown. Replacing its View listener
    // bypasses the dialog's default dismiss on click, so Clear empties the field and keeps the
    // dialog open.
    this.mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Replace the neutral button's listener so clearing does not close the dialog
        Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            SmartCardPinDialog.this.clearPinView();
          }
        });
      }
    });
    this.mDialog.show();
  }

  public void removeDialog() {
    Utils.Log.v("SmartCardPinDialog", "removeDialog");
    // The guard makes repeat calls harmless, and the entry is only cleared when the dialog was
    // showing.
    if (this.mDialog.isShowing()) {
      Utils.Log.v("SmartCardPinDialog", "dismissDialog");
      this.mDialog.dismiss();
      clearPinView();
    }
  }

  private void clearPinView()
  {
    this.mPinView.clearComposingText();
    this.mPinView.setText("");
  }

  public class DialPadListener
    implements View.OnClickListener
  {
    /**
     * Keyed by view id so onClick can map the clicked view back to its button.
     */
    HashMap<Integer, Button> btnMap = null;

    public DialPadListener(View view) {
      this.btnMap = new HashMap <Integer, Button>();

      this.btnMap.put(Integer.valueOf(R.id.n0), view.findViewById(R.id.n0));
      this.btnMap.put(Integer.valueOf(R.id.n1), view.findViewById(R.id.n1));
      this.btnMap.put(Integer.valueOf(R.id.n2), view.findViewById(R.id.n2));
      this.btnMap.put(Integer.valueOf(R.id.n3), view.findViewById(R.id.n3));
      this.btnMap.put(Integer.valueOf(R.id.n4), view.findViewById(R.id.n4));
      this.btnMap.put(Integer.valueOf(R.id.n5), view.findViewById(R.id.n5));
      this.btnMap.put(Integer.valueOf(R.id.n6), view.findViewById(R.id.n6));
      this.btnMap.put(Integer.valueOf(R.id.n7), view.findViewById(R.id.n7));
      this.btnMap.put(Integer.valueOf(R.id.n8), view.findViewById(R.id.n8));
      this.btnMap.put(Integer.valueOf(R.id.n9), view.findViewById(R.id.n9));

      for (Button btn : this.btnMap.values())
        btn.setOnClickListener(this);
    }

    public void onClick(View v)
    {
      // Views outside the map give null and are ignored. The button's label text is appended, so
      // each key enters whatever its layout label shows.
      Button button = this.btnMap.get(Integer.valueOf(v.getId()));
      if (button != null)
        SmartCardPinDialog.this.mPinView.append(button.getText());
    }
  }
}
