/*
 * Shows a non-cancelable alert whose message is the string resource passed in the "status" extra,
 * and finishes the activity once that alert is dismissed. The activity's onCreate builds the inner
 * helper from the two extras and shows it, and onStop tears it down. Both the OK tap and onStop go
 * through removeDialog, which dismisses and finishes only while the alert is still showing. When
 * "showPinDialog" is 1, the OK tap then calls a follow-up step that currently only logs.
 */
package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.smartcard.manager.R;

public class PinVerifierStatusDialogHostActivity extends Activity {
    private static final String TAG = "PinVerifier";
    private SmartCardPinVerifierStatusDialog mDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras default to 0 when absent, and only a showPinDialog value of exactly 1
        // triggers the follow-up step.
        int statusMsgId = intent.getIntExtra("status", 0);
        int showPinDialog = intent.getIntExtra("showPinDialog", 0);     
        mDialog = new SmartCardPinVerifierStatusDialog(this,statusMsgId,showPinDialog); 
        mDialog.showDialog();       
    }   
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends this host too, because removeDialog finishes the activity when
        // the alert is still up.
        mDialog.removeDialog();                
    }

    @Override
    protected void onUserLeaveHint() {      
            super.onUserLeaveHint();            
    }

    
    /**
     * Owns the alert for the host activity and calls the outer activity's finish() when the alert
     * goes away.
     */
    private class SmartCardPinVerifierStatusDialog {
    	private static final String TAG = "SmartCardPinVerifierStatusDialog";
    	private Dialog mDialog;                	
        private Context mContext;
        private int mStatustextId;      
        /**
         * A value of 1 asks for showPinDialog after OK, and any other value just closes the alert.
         */
        private int mShowPinDialog = 0;
        
        public SmartCardPinVerifierStatusDialog(Context context,int msgId,int showPinDialog) {
        	mContext = context;                    	
            mStatustextId = msgId;
            mShowPinDialog = showPinDialog;
        }   
    
		private void showDialog() {
        	mDialog =
    			new AlertDialog.Builder(mContext)
    	        .setCancelable(false)
    	        .setIcon(android.R.drawable.ic_dialog_alert)                
    	        .setTitle(R.string.sc_pin_dialog_title)                
    	        .setMessage(mStatustextId)    	        	
    	        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {                                     	
                	public void onClick(DialogInterface dialog, int whichButton) {              		    
                		removeDialog();                                                        	
                		if(mShowPinDialog == 1) {
		                showPinDialog();
                		}
                	}
                })                                     
    	        .create();            
        	mDialog.setOnShowListener(new DialogInterface.OnShowListener() {        		
                @Override
                public void onShow(DialogInterface dialog) {
                	AlertDialog mStatusDialog = (AlertDialog) dialog;
                	Button mOKButton = mStatusDialog.getButton(DialogInterface.BUTTON_NEUTRAL);                	                                                                 		            	
                	// A view listener set on the button takes over the dialog's own click
                	// handling, so this body runs on a tap instead of the builder's listener.
                	// Because of that, it has to dismiss the alert itself.
                	mOKButton.setOnClickListener(new View.OnClickListener() {                		
                		@Override
                		public void onClick(View view){
                			removeDialog();                                                        	
                    		if(mShowPinDialog == 1) {
    	                		showPinDialog();
                    		}                			                			
                		} 
                	});                	
                }
            });            
        	mDialog.show();
        }

        public void removeDialog() {
        	Utils.Log.v(TAG, "removeDialog");                
            // The isShowing guard lets a second call, such as onStop after OK, do nothing, so
            // dismiss and finish happen at most once.
            if (mDialog.isShowing() ) {
            	Utils.Log.d(TAG, "dismissDialog");               	
                mDialog.dismiss();
                finish();
            }
            
        } 
        /**
         * Only writes a log line and opens no further dialog.
         */
        private void showPinDialog() {
        	Utils.Log.d(TAG, " Show PIN Dialog");
        }                               
    }     
}
