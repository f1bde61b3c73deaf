/*
 * Wraps the native bm-jni card library, which is loaded once when the class is initialized. The
 * byte[] PIN overloads turn the PIN into a String, or into null when it is absent or empty, and
 * forward to the native encrypt and decrypt. The other public methods forward to native calls and
 * add logging, while the Context passed to the constructor is unused.
 */
package com.sec.enterprise.mdm.sc.bai;

import android.content.Context;

import com.sec.enterprise.mdm.sc.bai.pin.CardInfo;

public class Card {

	private static final String TAG = "Card";

    static {
        // If the library cannot be found, loading throws UnsatisfiedLinkError when the class is
        // first initialized.
        System.loadLibrary("bm-jni");
    }
    
    public Card(Context ctx) {
    }	
		
    public byte[] encrypt(String alias, byte[] data, byte[] pin, boolean padding ) {
    	byte[] encrypted = null;
    	// A null or zero-length pin is sent as a null String. For example, new byte[0] reaches
    	// native encrypt as null, not as an empty string. Otherwise the bytes are decoded with the
    	// platform default charset.
    	if(pin !=null && pin.length>0)
    		encrypted = encrypt(alias, data, new String(pin), padding);
    	else
    		encrypted = encrypt(alias, data, (String) null, padding);
    	return encrypted;
    }
    
    public byte[] decrypt(String alias, byte[] encrypted, byte[] pin, boolean padding){
    	byte[] decrypted = null;
    	if(pin != null && pin.length>0)
    		decrypted = decrypt(alias, encrypted, new String(pin), padding);
    	else
    		decrypted = decrypt(alias, encrypted, (String) null, padding);
    	return decrypted;
    }
	
	public native byte[] encrypt(String alias, byte[] data, String pin, boolean padding);
	public native byte[] decrypt(String alias, byte[] blob, String pin, boolean padding);
    public native long verifyPIN(String pin);
    public native String[] getAliases();
    public native byte[] getCertChain(String alias);
    public native Object getCardInfo();

    public byte[] getCertificateChain(final String alias) {
        return getCertChain(alias);
    }
    
    public String[] aliases(){
    	Utils.Log.d(TAG, "aliases ");
    	return getAliases();
    }
    
    public int verifyPIN (byte[] pin){
    	// There is no empty-PIN mapping here, unlike encrypt and decrypt. The native long result
    	// is narrowed to int, so values outside the int range wrap around.
    	int nRet = (int)verifyPIN(new String(pin));
    	Utils.Log.d(TAG, "testing " + nRet);
    	return nRet;
    }
    
    public CardInfo getInfo(){
    	Utils.Log.d(TAG, "getCardInfo: ");
    	// The cast assumes the native getCardInfo returns a CardInfo instance.
    	CardInfo cardInfo = (CardInfo)getCardInfo();
    	Utils.Log.d(TAG, "CardnInfo:  " + cardInfo.toString() );
    	return cardInfo;
    }
   
}
