/*
 * Registers or unregisters a smart card after checking its PIN. onResume picks the operation from
 * the intent action or an int extra. Next, or the editor's done key, reads the trimmed PIN and
 * starts an AsyncTask that verifies it through ConnectionManager. On success the task runs
 * register, which reads the card's certificate chains and details into SmartCardStorage tables, or
 * deregister, which clears the registration table. A spinner covers the wait. On completion the
 * task reports to the instance now on screen: it shows a toast and finishes on success, or shows
 * the error text and re-enables PIN entry. mIsOptProgress is kept in the saved state, so a
 * recreated instance shows the spinner again.
 */
package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.mdm.sc.bai.ConnectionManager;
import com.sec.enterprise.mdm.sc.bai.Operation;
import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.enterprise.mdm.sc.bai.pin.CardInfo;
import com.sec.smartcard.manager.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SmartCardAssociation extends Activity implements View.OnClickListener,TextView.OnEditorActionListener {
	private static final String TAG = "SmartCardAssociation";
    /**
     * Refers to the most recently created instance, reset in each onCreate, so a task started
     * before a rotation reaches the new screen through current().
     */
    private static WeakReference<SmartCardAssociation> mCurrent = null;
    
    // Verification result codes
    public static final int VERIFY_PIN_SUCCESS = 0;
    /**
     * Codes count up by one from 0, so for example VERIFY_PIN_CARDASSOCIATEERROR is 8 and
     * VERIFY_PIN_CARDALREADYREGISTERED is 10.
     */
    public static final int VERIFY_PIN_FAIL = VERIFY_PIN_SUCCESS + 1;
    public static final int VERIFY_PIN_CARDLOCKED = VERIFY_PIN_FAIL + 1;
    public static final int VERIFY_PIN_CARDEXPIRED = VERIFY_PIN_CARDLOCKED + 1;
    public static final int VERIFY_PIN_CONNECTIONERROR = VERIFY_PIN_CARDEXPIRED + 1;
    public static final int VERIFY_PIN_CARDERROR = VERIFY_PIN_CONNECTIONERROR + 1;
    public static final int VERIFY_PIN_CARDDISCONNECT = VERIFY_PIN_CARDERROR + 1;
    public static final int VERIFY_PIN_USERCANCEL = VERIFY_PIN_CARDDISCONNECT + 1;
    public static final int VERIFY_PIN_CARDASSOCIATEERROR = VERIFY_PIN_USERCANCEL + 1;
    public static final int VERIFY_PIN_CARDNOTREGISTERED = VERIFY_PIN_CARDASSOCIATEERROR + 1;
    public static final int VERIFY_PIN_CARDALREADYREGISTERED = VERIFY_PIN_CARDNOTREGISTERED + 1;
    public static final int VERIFY_PIN_INITRESOURCEERROR = VERIFY_PIN_CARDALREADYREGISTERED + 1;
    
    // operation type
    private static final int SMARTCARD_REGISTER_OPT = 1;
    private static final int SMARTCARD_UNREGISTER_OPT = 2;
    /**
     * 0 means no operation chosen yet, and handleNext then starts nothing.
     */
    private int mOperation = 0;
    /**
     * Set when a task starts and cleared by initText on failure, which decides whether onResume
     * and onSaveInstanceState treat an operation as running.
     */
    private boolean mIsOptProgress = false;
    
    private static final String SMARTCARD_REGISTER = "com.sec.smartcard.pinservice.action.REGISTERSMARTCARD";
    private static final String SMARTCARD_UNREGISTER = "com.sec.smartcard.pinservice.action.UNREGISTERSMARTCARD";
    private static final String SMARTCARD_OPT_TYPE = "smartcard_operation";
    
    private ProgressDialog mDialog = null;        
    private Button mCancelButton;
    private Button mNextButton;
    private TextView mPasswordEntry;
    private TextView mHeaderText;
    private String mTitle;
    private String mMessage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        Utils.Log.d(TAG,"onCreate:  ");   
        
        mCurrent = new WeakReference<SmartCardAssociation>(this);
        setContentView(R.layout.smartcard_association);
                
        mCancelButton = findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        mCancelButton.setClickable(true);
        mCancelButton.setEnabled(true);
        
        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        
        mPasswordEntry = findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        
        mHeaderText = findViewById(R.id.headerText);
        mHeaderText.setText(R.string.sc_choose_your_pin_header);            
        // Restores the spinner text and the in-progress flag saved while a task was running.
        if(savedInstanceState != null) {
        	mTitle = savedInstanceState.getString("title");
            mMessage = savedInstanceState.getString("msg");
            mIsOptProgress = savedInstanceState.getBoolean("operation");         
        }
    }
    
    @Override
    public void onResume() {
        super.onResume(); 
        Utils.Log.d(TAG,"onResume:  ");
        Intent intent = getIntent();
        if(intent == null)
        {
        	Utils.Log.w(TAG, "onResume:  intent is null");
        	return;
        }
        
        String action = intent.getAction();

        if (action != null) {
        	if(action.equals(SMARTCARD_REGISTER))
        	{
        		mOperation = SMARTCARD_REGISTER_OPT;
        	} else if(action.equals(SMARTCARD_UNREGISTER)){
        		mOperation = SMARTCARD_UNREGISTER_OPT;
        	}
        }

        // The int extra is checked after the action, so it wins when both are present. For
        // example, the REGISTER action with extra 2 ends as unregister, while a missing extra (-1)
        // keeps the action's choice.
        int optType = intent.getIntExtra(SMARTCARD_OPT_TYPE, -1);
        if(optType == SMARTCARD_REGISTER_OPT)
        {
        	mOperation = SMARTCARD_REGISTER_OPT;
        }
        else if(optType == SMARTCARD_UNREGISTER_OPT)
        {
        	mOperation = SMARTCARD_UNREGISTER_OPT;
        }
        
        // Re-shows the spinner on a recreated instance whose task is still running, because the
        // old instance's dialog was dismissed in onDestroy.
        if(mIsOptProgress) {
        	showProgressDialog(mOperation);
        }   	     
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
            	finish();
                break;
            case R.id.next_button:
            	handleNext();
                break;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Nothing is saved when idle, so a restore leaves the defaults in place.
    	if(mIsOptProgress) {
    		outState.putString("title", mTitle);
    	    outState.putString("msg", mMessage);
    	    outState.putBoolean("operation", mIsOptProgress);
    	}
    	
    }     

	/**
	 * Runs on the task's background thread and returns one of the VERIFY_PIN codes. It gathers the
	 * card's certificates, needs at least one usable for digital signature, then stores a
	 * registration row keyed by the card CUID, followed by one certificate row per alias.
	 */
	private int register(Context ctx) {
		int retStatus = VERIFY_PIN_SUCCESS;

		// first, retrieve and get all the certificates
		HashMap<String, byte[]> certs = new HashMap<String, byte[]>();
		Utils.Log.d(TAG, "before Retrieve cert " + certs.size());
		{
			Operation.AliasesOp opAl = new Operation.AliasesOp(ctx);
			// The op's status and output fields are read straight after connect returns.
			ConnectionManager.getInstance(ctx).connect(opAl);

			if (opAl.status != Operation.OPERATION_SUCCESS) {
				Utils.Log.e(TAG, "Retrieve: get alliases failed");
				return VERIFY_PIN_CARDERROR;
			}

			String[] aliases = opAl.outAliases;
			boolean hasDigitialSign = false;
			// A failed chain fetch only skips that alias. A chain is stored whether or not it has
			// the signing usage, as long as some alias has it.
			for (String alias : aliases) {
				Operation.GetCertificateChainOp getCertOp = new Operation.GetCertificateChainOp(ctx, alias);
				ConnectionManager.getInstance(ctx).connect(getCertOp);

				if (getCertOp.status != Operation.OPERATION_SUCCESS) {
					Utils.Log.e(TAG, "Retrieve operation get cert failed skip for " + alias);
				} else {
					// key usage 0 is digital signature
					if (Utils.isCertSupportKeyUsage(Utils.convertBytyeArrayToX509Cert(getCertOp.outCertChain),
							0)) {
						Utils.Log.d(TAG, "Has digital signature keyusage: " + alias);
						hasDigitialSign = true;
					}

					Utils.Log.d(TAG, "add " + alias);
					certs.put(alias, getCertOp.outCertChain);
				}
			}
			Utils.Log.d(TAG, "Retrieve total cert " + certs.size());
			// For example, three aliases with no signing chain among them return 8 before anything
			// is written.
			if (!hasDigitialSign) {
				Utils.Log.e(TAG, "none of the cert has digital sign keyusage, bail out ");
				return VERIFY_PIN_CARDASSOCIATEERROR;
			}
		}

		// get smart card details
		ContentValues cv = new ContentValues();

		Operation.GetCardInfo opCI = new Operation.GetCardInfo(getApplicationContext());
		ConnectionManager.getInstance(getApplicationContext()).connect(opCI);
		if (opCI.status != Operation.OPERATION_SUCCESS) {
			Utils.Log.d(TAG, "FAILED");
			return VERIFY_PIN_CARDERROR;
		} else {
			Utils.Log.d(TAG, "success " + opCI.outCardInfo);
		}

		CardInfo ci = opCI.outCardInfo;

		SmartCardInfo smartcardInfo = new SmartCardInfo();

		// The serial number bytes, decoded with the platform default charset, form the CUID that
		// ties the registration row to its certificate rows.
		String CUID = new String(ci.serialNumber);
		cv.put("CardCUID", CUID);

		smartcardInfo.flags = Long.toString(ci.flags);
		smartcardInfo.fwVersion = ci.firmwareVersion.toString();
		smartcardInfo.hwVersion = ci.hardwareVersion.toString();
		smartcardInfo.label = new String(ci.label);
		smartcardInfo.manufacture = new String(ci.manufacturerID);
		smartcardInfo.model = new String(ci.model);
		smartcardInfo.MaximumPinLength = ci.ulMaxPinLen;
		smartcardInfo.MinimumPinLength = ci.ulMinPinLen;
		smartcardInfo.serialNumber = new String(ci.serialNumber);

        for (int i = 0; i < ci.label.length; i ++)
            Utils.Log.d(TAG, "label[" + i + "] = " +ci.label[i]);
        for (int i = 0; i < ci.manufacturerID.length; i ++)
            Utils.Log.d(TAG, "manufacturerID[" + i + "] = " +ci.manufacturerID[i]);
        for (int i = 0; i < ci.model.length; i ++)
            Utils.Log.d(TAG, "model[" + i + "] = " +ci.model[i]);
        for (int i = 0; i < ci.serialNumber.length; i ++)
            Utils.Log.d(TAG, "serialNumber[" + i + "] = " +ci.serialNumber[i]);

		// The whole SmartCardInfo object is stored as one serialized blob in the CardInfo column.
		byte[] smartcardBytes = SmartCardStorage.serializeObject(smartcardInfo);
		
		cv.put("CardInfo", smartcardBytes);

		// add smart card to registration table first
        boolean ret = SmartCardStorage.getInstance(ctx).add("SMRegistration", cv);
		// A failed insert, such as a CUID that is registered already, stores nothing and ends
		// the registration.
		Utils.Log.d(TAG, "return insert CUID" + ret);
		if (!ret) {
			return VERIFY_PIN_CARDALREADYREGISTERED;
		}

		// add certificates now
		for (Map.Entry<String, byte[]> entry : certs.entrySet()) {
			// Each alias gets its own row under the same CUID, with an empty key-usage value.
			ContentValues cvc = new ContentValues();
			cvc.put("CardCUID", CUID);
			cvc.put("CertificateAlias", entry.getKey());
			cvc.put("CertificateKeyUsage", "");
			cvc.put("CardCertificate", entry.getValue());
            ret = SmartCardStorage.getInstance(ctx).add("SMCertificates", cvc);
			Utils.Log.d(TAG, "return insert cert" + ret);
			if (!ret) {
				// Removing the registration row drops the certificates stored so far with it.
				SmartCardStorage.getInstance(ctx).remove("SMRegistration", cv);
				return VERIFY_PIN_CARDASSOCIATEERROR;
			}
		}

		return retStatus;
	}

	private int deregister(Context ctx) {
        // This clears every row of SMRegistration, not just this card's; the foreign key removes
        // their SMCertificates rows with them.
        SmartCardStorage.getInstance(ctx).clear("SMRegistration");
		// Success is reported without checking anything returned by the clear.
		return VERIFY_PIN_SUCCESS;
	}
    
    // Shows the status text for a failed operation and re-enables PIN entry
    private void initText(int status, int op) {        
        // Status codes without their own case fall to the default branch. For example, 10 (already
        // registered) with the register op shows the register-error text.
        int statusTextId =  R.string.sc_pin_dialog_carderror;
        switch (status) {
        	case VERIFY_PIN_SUCCESS : 
        	    break;
        	case VERIFY_PIN_FAIL :
        		statusTextId = R.string.sc_pin_dialog_invalidpin;
        		break;
        	case VERIFY_PIN_CARDLOCKED :
        		statusTextId = R.string.sc_pin_dialog_cardlocked;
        		break;
        	case VERIFY_PIN_CARDEXPIRED :
        		statusTextId = R.string.sc_pin_dialog_cardexpired;
        		break;
        	case VERIFY_PIN_CONNECTIONERROR :
        		statusTextId = R.string.sc_pin_dialog_connectionerror;
        		break;
        	case VERIFY_PIN_CARDERROR :
        		statusTextId = R.string.sc_pin_dialog_carderror;
        		break;
        	default:
        		if( op == SMARTCARD_REGISTER_OPT )
        			statusTextId = R.string.sc_pin_dialog_registererror;
        		else
        			statusTextId = R.string.sc_pin_dialog_unregistererror;            
            	break;                
        }    
        // Clears the PIN entry so the next attempt starts empty.
        mPasswordEntry.setText("");
        mHeaderText.setText(statusTextId);            
        mPasswordEntry.setEnabled(true);  
        // The operation has ended, so resuming shows no progress dialog again.
        mIsOptProgress = false;
    }
    /**
     * A blank PIN, or no chosen operation, does nothing. Otherwise it starts the matching task,
     * marks the operation as running and shows the spinner.
     */
    private void handleNext() {
        final String pin = getEditTextValue(R.id.password_entry);        
        if(pin == null)
        	return;
        
        switch( mOperation ) {
        case SMARTCARD_REGISTER_OPT:
        	new RegisterTask( getApplicationContext() ).execute(pin);
        	mIsOptProgress = true;
        	showProgressDialog( mOperation );
        break;
        case SMARTCARD_UNREGISTER_OPT:
        	new DeRegisterTask( getApplicationContext()).execute(pin);
        	mIsOptProgress = true;
        	showProgressDialog( mOperation );
        	break;
        }
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// IME_NULL also covers the enter key from a hardware keyboard, so every path submits
		// through handleNext.
		if(actionId == EditorInfo.IME_NULL ||
		   actionId == EditorInfo.IME_ACTION_DONE ||
		   actionId == EditorInfo.IME_ACTION_NEXT) {
			handleNext();
			result = true;
		}
		
		return result;
	}
	
    private String getEditTextValue(int viewID){
    	EditText tempEditText = findViewById(viewID);
    	// Returns the trimmed text, or null when it is empty or only whitespace.
    	return (tempEditText.getText().toString().trim().length()==0) ? null :tempEditText.getText().toString().trim();
    }      
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the spinner so it doesn't outlive this instance's window; a recreated instance
		// builds its own.
		if( mDialog != null ) { 
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	private void showProgressDialog(int operation) {
		// Any operation other than register gets the unregister title, and both share the same
		// wait message.
		if(operation == SMARTCARD_REGISTER_OPT ) {			
			mTitle = getResources().getString(R.string.sc_pin_dialog_register_message);
			mMessage = getResources().getString(R.string.sc_pin_dialog_wait_message);			
		}
		else {
			mTitle = getResources().getString(R.string.sc_pin_dialog_unregister_message);
			mMessage = getResources().getString(R.string.sc_pin_dialog_wait_message);
		}		
		if ( mTitle != null && mMessage != null ) {
            // Reuses an existing dialog, so a repeat call only updates its text and shows it
            // again.
            if (mDialog == null)  
                mDialog = new ProgressDialog(this);                
            mDialog.setTitle(mTitle);
            mDialog.setMessage(mMessage);
            // Locks the PIN entry while the task runs, and initText unlocks it on failure.
            mPasswordEntry.setEnabled(false); 
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);  
            mDialog.show();           
        }
        else {
            Utils.Log.e(TAG, "showDialog : mDialog: " + mDialog + "mTitle: " + mTitle
                    + "mMessage: " + mMessage);
        }        
		
	}
	
	/**
	 * The instance now on screen, which a task reports to: after a rotation it is not the one that
	 * started the task.
	 */
	private SmartCardAssociation current() {
		SmartCardAssociation activity = mCurrent.get();
		return activity != null ? activity : this;
	}

	/**
	 * Checks the PIN on the card and, when it is right, clears the stored registrations.
	 */
	private class DeRegisterTask extends AsyncTask<String, Void, Integer> {
		
		private Context context;
		
		public DeRegisterTask(Context ctx) {
			this.context = ctx;
		}
			
		
		@Override
		protected Integer doInBackground(String... params) {		
			// Having no PIN argument is reported as a connection error.
			if( params == null || params.length == 0 ) {				
				Utils.Log.d(TAG, "pin is null");     
            	return VERIFY_PIN_CONNECTIONERROR;
			}
				
			String pin = params[0];		
			
			// The PIN goes to the card as bytes in the platform default charset.
			Operation.VerifyPinOp opVp = new Operation.VerifyPinOp(context, pin.getBytes());
			ConnectionManager.getInstance(context).connect(opVp);

			// Only OPERATION_FAIL or OPERATION_CONNECT_FAIL counts as a connection failure. Other statuses fall
			// through to the outResult checks.
			if( opVp.status == Operation.OPERATION_FAIL || opVp.status == Operation.OPERATION_CONNECT_FAIL ) {
				Utils.Log.d(TAG, "Fail: VerifyPIN op error " + opVp.outResult);     
            	return VERIFY_PIN_CONNECTIONERROR;
			}
			
			// CKR_OK means verified. CKR_PIN_LOCKED maps to VERIFY_PIN_CARDLOCKED, and any other value
			// to VERIFY_PIN_FAIL.
			if( opVp.outResult == Operation.VerifyPinOp.CKR_OK ) {
				Utils.Log.d(TAG, "Card VerifyPIN success " + opVp.outResult);
	            	return deregister(context);
			} else if (opVp.outResult == Operation.VerifyPinOp.CKR_PIN_LOCKED) {
				Utils.Log.d(TAG, "Fail: Card Blocked " + opVp.outResult);
				return VERIFY_PIN_CARDLOCKED;
			} else {
				Utils.Log.d(TAG, "Fail: VerifyPIN failed " + opVp.outResult);
				return VERIFY_PIN_FAIL;
			}
		}
		
		@Override
		protected void onPostExecute(Integer status) {
			// Reports to the instance now on screen, whose spinner and views are the ones to
			// update.
			SmartCardAssociation activity = current();
			if(activity.mDialog != null) { 
				activity.mDialog.dismiss();
				activity.mDialog = null;
			}
			if(status.intValue() == VERIFY_PIN_SUCCESS ) {
				Utils.Log.d(TAG, "success ");				
            	Toast.makeText(context, R.string.sc_pin_dialog_unregistersuccess, Toast.LENGTH_SHORT).show();
				activity.finish();
			} else {
				activity.initText(status,SMARTCARD_REGISTER_OPT);
			}
		}
		
	}
	
	/**
	 * Checks the PIN on the card and, when it is right, runs register on this background thread,
	 * so the card and storage calls stay off the UI thread.
	 */
	private class RegisterTask extends AsyncTask<String, Void, Integer> {
		
		private Context context;
		
		public RegisterTask(Context ctx) {
			this.context = ctx;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			if( params == null || params.length == 0 ) {				
				Utils.Log.d(TAG, "pin is null");     
            	return VERIFY_PIN_CONNECTIONERROR;
			}
			
			String pin = params[0];
			Operation.VerifyPinOp opVp = new Operation.VerifyPinOp(context, pin.getBytes());
			ConnectionManager.getInstance(context).connect(opVp);

			// As in DeRegisterTask, only these two statuses count as a connection failure, and
			// other statuses go on to the outResult checks.
			if( opVp.status == Operation.OPERATION_FAIL || opVp.status == Operation.OPERATION_CONNECT_FAIL ) {
				Utils.Log.d(TAG, "Fail: VerifyPIN op error " + opVp.outResult);     
            	return VERIFY_PIN_CONNECTIONERROR;
			}
			
			if( opVp.outResult == Operation.VerifyPinOp.CKR_OK ) {
				Utils.Log.d(TAG, "Card VerifyPIN success " + opVp.outResult);
	            	return register(context);
			} else if (opVp.outResult == Operation.VerifyPinOp.CKR_PIN_LOCKED) {
				Utils.Log.d(TAG, "Fail: Card Blocked " + opVp.outResult);
				return VERIFY_PIN_CARDLOCKED;
			} else {
				Utils.Log.d(TAG, "Fail: VerifyPIN failed " + opVp.outResult);
				return VERIFY_PIN_FAIL;
			}
		}
		
		@Override
		protected void onPostExecute(Integer status) {
			// Reports to the instance now on screen, as DeRegisterTask does.
			SmartCardAssociation activity = current();
			if(activity.mDialog != null) { 
				activity.mDialog.dismiss();
				activity.mDialog = null;
			}
			if(status.intValue() == VERIFY_PIN_SUCCESS ) {
				Utils.Log.d(TAG, "success ");
            	Toast.makeText(context, R.string.sc_pin_dialog_registersuccess, Toast.LENGTH_SHORT).show();
				activity.finish();
			} else {
				activity.initText(status,SMARTCARD_REGISTER_OPT);
			}
		}
		
	}
}
