/*
 * Base for the work that ConnectionManager.connect runs once a reader is reachable. Each nested
 * subclass stores its inputs in its constructor, builds a new Card from its context inside run,
 * and leaves the result in a public out field that the caller reads after connect returns. status
 * starts as OPERATION_SUCCESS and is changed only by onFail, so a caller checks status before
 * trusting the out field.
 */
package com.sec.enterprise.mdm.sc.bai;

import android.content.Context;

import com.sec.enterprise.mdm.sc.bai.pin.CardInfo;

/**
 * An Operation can be executed by {@link ConnectionManager}.
 */
public abstract class Operation implements Runnable {
	
    private final static String TAG = Operation.class.getSimpleName();
    public static final int OPERATION_SUCCESS = 0;
    public static final int OPERATION_FAIL = 1;
    public static final int OPERATION_CONNECT_FAIL = 2;
	/**
	 * Nothing here resets status, so reusing an operation after a failure keeps the old failure
	 * code.
	 */
	public int status = OPERATION_SUCCESS;
	
	/**
	 * connect calls this with OPERATION_CONNECT_FAIL; when the failure comes before run, the out
	 * fields keep their defaults of null or 0.
	 */
	public void onFail(int status) {
		this.status = status;
		return;
	}


	public static class AliasesOp extends Operation implements Runnable {

    	public String[] outAliases;
    	private Context mContext;
    	
    	public AliasesOp (Context ctx){
    		mContext = ctx;
    	}
		/**
        * The implementation of each specialized operation.
        */
    	@Override
    	public void run(){
    		Card card = new Card(mContext);
    		// outAliases holds whatever card.aliases returns, which is read by the caller after
    		// connect.
    		outAliases = card.aliases();
    	}
    }
    
    
    public static class GetCertificateChainOp extends Operation {

    	public byte[] outCertChain;
    	private String inAlias;
    	private Context mContext;
    	
    	public GetCertificateChainOp (Context ctx, String alias){
    		mContext = ctx;
    		inAlias = alias;
    	}
		/**
        * The implementation of each specialized operation.
        */
    	@Override
    	public void run(){
    		Card card = new Card(mContext);
    		// The chain for inAlias is kept exactly as the card returns it.
    		outCertChain = card.getCertificateChain(inAlias);
    	}
    }
    
    public static class GetCardInfo extends Operation {
    	
    	public CardInfo outCardInfo;
    	private Context mContext;
    	
    	public GetCardInfo(Context ctx){
    		mContext = ctx;
    	}
    	/**
    	 * The implementation of each specialized operation.
    	 */
    	@Override
    	public void run(){
    		Card card = new Card(mContext);
    		outCardInfo = card.getInfo();
    	}
    }
    
    public static class DecryptionOp extends Operation {

    	public byte[] outDecryptedData;
    	private byte[] inEncData;
    	private boolean inHasPadding;
    	private String inAlias;
    	private byte[] inPin;
    	private Context mContext;

    	/**
    	 * The data and PIN arrays are kept by reference, so changing them before connect runs the
    	 * operation changes what is decrypted.
    	 */
    	public DecryptionOp(Context context, String alias, byte[] data, byte[] pin, boolean hasPadding) {
    		mContext = context;
    		inEncData = data;
    		inAlias = alias;
    		inHasPadding = hasPadding;
    		inPin = pin;
    	}

    	/**
        * The implementation of each specialized operation.
        */
    	@Override
    	public void run() {
    		Card card = new Card(mContext);
    		outDecryptedData = card.decrypt(inAlias, inEncData, inPin, inHasPadding);
    	}

    }

    public static class EncryptionOp extends Operation {

		public byte[] outEncryptedData;
		private byte[] inData;
		private boolean inHasPadding;
		private String inAlias;
		private byte[] inPin;
		private Context mContext;

		/**
		 * As with DecryptionOp, the arrays are kept by reference until run uses them.
		 */
		public EncryptionOp(Context context, String alias, byte[] data, byte[] pin, boolean hasPadding) {
			mContext = context;
			inData = data;
			inAlias = alias;
			inHasPadding = hasPadding;
			inPin = pin;
		}

		/**
	    * The implementation of each specialized operation.
	    */
		@Override
		public void run() {
			Card card = new Card(mContext);
			outEncryptedData = card.encrypt(inAlias, inData, inPin, inHasPadding);
		}

    }
    
    public static class VerifyPinOp extends Operation{
    	
    	/**
    	 * Holds one of the CKR_ values below; they all fit in an int, so the casts keep their
    	 * values.
    	 */
    	public int outResult;
    	private byte[] inPin;
    	private Context mContext;
    	//constants for result
        public static final long CKR_OK = 0x00000000L;
        public static final long CKR_PIN_INCORRECT = 0x000000a0L;
        public static final long CKR_PIN_INVALID = 0x000000a1L;
        public static final long CKR_PIN_LOCKED = 0x000000a4L;
        //states
        public static final int STATE_UNLOCKED = 0x083;
        public static final int STATE_LOCKED = 0x084;
        public static final int STATE_BLOCKED = 0x085;
    	
    	public VerifyPinOp(Context context, byte[] pin){
    		mContext = context;
    		inPin = pin;
    	}
		/**
	    * The implementation of each specialized operation.
	    */
    	@Override
		public void run(){
			Card card = new Card(mContext);
			// defense to null PIN
			if (inPin == null) {
				outResult = (int)VerifyPinOp.CKR_PIN_INVALID;
				return;
			}
			outResult = card.verifyPIN(inPin);
		}
    }
}
