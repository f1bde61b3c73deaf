package com.sec.enterprise.mdm.sc.bai;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.sec.enterprise.mdm.sc.bai.pin.PinManager;
import com.sec.smartcard.manager.R;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * Test screen whose options menu runs smart card operations and reports each result in a Toast and
 * the log.
 */
public class TestActivity extends Activity {
	private static final String TAG = "Test";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Every test calls connect on this same ConnectionManager instance, so it is initialised
        // here, before any menu item can be chosen.
        ConnectionManager.getInstance(getApplicationContext()).init();
    }

    // Encrypts test data with the card's private key, decrypts it locally with the
    // certificate's public key and checks that the round trip gives back the original data.
    // Shows a TOAST message with the result.
    public void testEncrypt(){
    	String inAlias = "Identity"; // PASS here the alias that you want to use for Encryption, use the alias name obtaind from "AliasesOp" class function
    	X509Certificate cert = getUserCertFromCard(inAlias);
    	if (cert == null) {
    		showMsg("testEncrypt failed");
    		Utils.Log.e(TAG, "Error: certificate is null: test failed!!!");
    		return;
    	}
    	// The test data is a hex string: "123456" becomes the 3 bytes 0x12 0x34 0x56.
    	// byteArrayToHex writes lowercase digits, so the equals check below only holds for
    	// digit-only or lowercase input.
    	String unEncryptedData = "123456";
    	byte[] encryptedData = getPrivateEncrypt(unEncryptedData);
    	if(encryptedData != null){
			// The card encrypted with its private key, so the certificate's public key reverses
			// it. Both sides use PKCS#1 padding.
			byte[] decryptedData = decrypt(encryptedData, inAlias, cert.getPublicKey());
			if(decryptedData != null){
				// The comparison is on hex text, not on the byte arrays.
				if(unEncryptedData.equals(byteArrayToHex(decryptedData))){
					// Check whether the Un-Encrypted Data  and the Decrypted Data matches
					// If they do not match, then the test fails with an error.
					// If they match, then its a success and a TOAST message is displayed with success.
					showMsg("testEncrypt success");
					Utils.Log.d(TAG, "Success: UnEncrypted data = Decrypted Data: Encrypt & Get Certchain Passed!!!");
				}
				else{
					showMsg("testEncrypt failed");
					Utils.Log.e(TAG, "Error: UnEncrypted data != Decrypted Data:Encrypt and/OR Get Certchain Failed!!!");
				}
			}
			else{
				showMsg("testEncrypt failed");
				Utils.Log.e(TAG, "Error: Decrypted data buffer is null: test failed!!!");
			}
		}
    	else {
    		showMsg("testEncrypt failed");
			Utils.Log.e(TAG, "Error: Encrypted data buffer is null: test failed!!!");
    	}
    }

    // Reads the certificate of the given alias from the card.
    // Returns null if the certificate could not be read or parsed.
    public X509Certificate getUserCertFromCard(String inAlias) {
        Operation.GetCertificateChainOp getCertChainOp = new Operation.GetCertificateChainOp(getApplicationContext(), inAlias);
        ConnectionManager.getInstance(getApplicationContext()).connect(getCertChainOp);

        // On failure the conversion still runs, and it returns null when
        // outCertChain is null or empty.
        if (getCertChainOp.status != Operation.OPERATION_SUCCESS) {
            Utils.Log.d(TAG, "FAILED");
        } else {
            Utils.Log.d(TAG, "success " + getCertChainOp.outCertChain);
        }
        // If the data holds a chain, only the first certificate is parsed.
        X509Certificate x509Certificate = Utils.convertBytyeArrayToX509Cert(getCertChainOp.outCertChain);
        Utils.Log.d(TAG, "Cert_Chain is created successfully ");

        return x509Certificate;
    }

	// Encrypts the hex-encoded data with the card's private key of the "Identity" alias, using the PIN.
	// Returns the encrypted data, or whatever the operation left on failure.
	public byte[] getPrivateEncrypt(String unEncryptedData) {
		String inAlias = "Identity";	// PASS here the alias that you want to use for Encryption, use the alias name obtaind from "AliasesOp" class function
		// The input must have an even length and contain only hex digits; see
		// hexStringToByteArray.
		byte[] inData = hexStringToByteArray(unEncryptedData);
		boolean inHasPadding = true;	// padding scheme is RSA/ECB/PKCS1Padding.
		byte inPin[] = PinManager.getInstance(getApplicationContext()).getPin();
		Operation.EncryptionOp encryptionOp = new Operation.EncryptionOp(getApplicationContext(), inAlias, inData, inPin, inHasPadding);
		ConnectionManager.getInstance(getApplicationContext()).connect(encryptionOp);
		if (encryptionOp.status != Operation.OPERATION_SUCCESS) {
			Utils.Log.d(TAG, "FAILED");
		} else {
			Utils.Log.d(TAG, "success " + encryptionOp.outEncryptedData);
		}
		return encryptionOp.outEncryptedData;
	}

	// Decrypts the data with the card's private key of the "Identity" alias, using the PIN.
	// Returns the decrypted data, or whatever the operation left on failure.
	public byte[] GetPrivateDecrypt(byte[] encryptData){
		String inAlias = "Identity";  //PASS here the alias that you want to use for Decryption, use the alias name obtaind from "AliasesOp" class function
		boolean inHasPadding = true; // padding scheme is RSA/ECB/PKCS1Padding.
		byte inPin[] = PinManager.getInstance(getApplicationContext()).getPin();
		Operation.DecryptionOp decryptionOp = new Operation.DecryptionOp(getApplicationContext(), inAlias, encryptData, inPin, inHasPadding);
		ConnectionManager.getInstance(getApplicationContext()).connect(decryptionOp);
		if (decryptionOp.status != Operation.OPERATION_SUCCESS) {
			Utils.Log.d(TAG, "FAILED");
		} else {
			Utils.Log.d(TAG, "success " + decryptionOp.outDecryptedData);
		}
		return decryptionOp.outDecryptedData;
	}

	// Encrypts test data locally with the certificate's public key, decrypts it with the
	// card's private key and checks that the round trip gives back the original data.
	// Shows a TOAST message with the result.
	public void testDecrypt(){
		String inAlias = "Identity";
		X509Certificate cert = getUserCertFromCard(inAlias);
		if (cert == null) {
			showMsg("testDecrypt failed");
			Utils.Log.e(TAG, "Error: certificate is null: test failed!!!");
			return;
		}
		String unEncryptedData = "123456";
		byte[] unEncryptedDataBytes = hexStringToByteArray(unEncryptedData);
		byte[] encryptedData = encrypt(unEncryptedDataBytes, inAlias, cert.getPublicKey());
		// The card's private key reverses the local public-key encryption. The padding flag must
		// match the RSA/ECB/PKCS1Padding used in encrypt.
		byte[] decryptedData = GetPrivateDecrypt(encryptedData);
		if(decryptedData != null) {
			if (unEncryptedData.equals(byteArrayToHex(decryptedData))) {
				// Check whether the Un-Encrypted Data  and the Decrypted Data matches
				// If they do not match, then the test fails with an error.
				// If they match, then its a success and a TOAST message is displayed with success.
				showMsg("testDecrypt success");
				Utils.Log.d(TAG, "Success: UnEncrypted data = Decrypted Data: Decrypt & Get Certchain Passed!!!");
			} else {
				showMsg("testDecrypt failed");
				Utils.Log.e(TAG, "Error: UnEncrypted data != Decrypted Data: Decrypt and/OR Get Certchain Failed!!!");
			}
		}
		else{
			showMsg("testDecrypt failed");
			Utils.Log.e(TAG, "Error: Decrypted data buffer is NULL!! Test failed");
		}
	}

	// Convert from Hex String to Byte array
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		// Two hex characters make one byte, e.g. "0a1b" gives {0x0a, 0x1b}. With an odd length,
		// charAt(i+1) throws on the last pair.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// The first character is the high nibble: 'a' is 10, and 10 << 4 is 0xa0.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	// Decrypt using the public key; returns null on failure

	public static byte[] decrypt(byte[] decData, String ks, PublicKey key) {
		byte[] cipherData = null;
		try {
			// This transformation must match the card's scheme (inHasPadding true), or doFinal
			// fails and null is returned.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			cipher.init(Cipher.DECRYPT_MODE, key);
			cipherData = cipher.doFinal(decData);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cipherData;
	}

	// Encrypt using the public key; returns null on failure

	public static byte[] encrypt(byte[] encData, String ks, PublicKey key) {
		byte[] cipherData = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS#1 v1.5 limits the input to the key size in bytes minus 11. A 2048-bit key takes
			// at most 245 bytes.
			cipherData = cipher.doFinal(encData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherData;
	}

	// Convert from byte array to Hex String
	public static String byteArrayToHex(byte[] a) {
		// Each byte gives exactly two characters. The array must not be null; callers check for
		// that first.
		StringBuilder sb = new StringBuilder(a.length * 2);
		for(byte b: a)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	// Lists all aliases on the card and shows a TOAST message with the result.
	public void testGetAllAlias(){
    	Operation.AliasesOp aliasOp = new Operation.AliasesOp(getApplicationContext());
    	ConnectionManager.getInstance(getApplicationContext()).connect(aliasOp);
    	// outAliases is only read on success.
    	if (aliasOp.status != Operation.OPERATION_SUCCESS) {
			showMsg("testGetAllAlias failed");
			Utils.Log.d(TAG, "FAILED");
		} else {
			showMsg("testGetAllAlias success");
			Utils.Log.d(TAG, "Success " + aliasOp.outAliases.length);
		}
    }

	// Reads the certificate chain of the "Identity" alias from the card.
	// Shows a TOAST message with the result.
	public void testGetCertChain(){
		String inAlias = "Identity";  // PASS here the alias that you want to use for GetCertChain, use the alias name obtaind from "AliasesOp" class function
    	Operation.GetCertificateChainOp getCertChainOp = new Operation.GetCertificateChainOp(getApplicationContext(), inAlias);
    	ConnectionManager.getInstance(getApplicationContext()).connect(getCertChainOp);
    	if (getCertChainOp.status != Operation.OPERATION_SUCCESS) {
    		showMsg("testGetCertChain FAILED");
		} else {
			showMsg("testGetCertChain success");
			Utils.Log.d(TAG, "cert " + getCertChainOp.outCertChain);
		}
    	// This runs even after a failed status. A null or empty outCertChain returns null, which
    	// the check below handles.
    	Collection objCertChain = Utils.convertBytyeArrayToX509CertChain(getCertChainOp.outCertChain);
    	if (objCertChain != null) {
    		Utils.Log.d(TAG, "Cert_Chain is created successfully: " + objCertChain.size() + objCertChain.toString());
    	}
    }

	// Reads the card information and logs it.
	public void testTokenInfo(){
    	Operation.GetCardInfo cardInfoOp = new Operation.GetCardInfo(getApplicationContext());
    	ConnectionManager.getInstance(getApplicationContext()).connect(cardInfoOp);
    	if (cardInfoOp.status != Operation.OPERATION_SUCCESS) {
			Utils.Log.d(TAG, "FAILED");
		} else {
			Utils.Log.d(TAG, "success " + cardInfoOp.outCardInfo.toString());
		}
    }

    // Verifies the registered certificate using the PIN
	private void test(){
    	byte[] inPin = PinManager.getInstance(getApplicationContext()).getPin();
    	if(BaiMobileAgentService.verifyRegisteredCert(inPin, getApplicationContext()))
    		showMsg("verifyRegisteredCert success");
    	else 
    		showMsg("verifyRegisteredCert failed");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_test, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    
    // Each test item runs its test on a new thread.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retValue=true;
        int id = item.getItemId();
        
        if(id == R.id.action_verifyPIN){
        	// Results are read right after connect returns, so each card operation runs to
        	// completion in its caller. A separate thread keeps that work off the UI thread.
        	Thread thread = new Thread()
        	{
        		@Override
        		public void run()
        		{
        			testPIN();
        		}
        	};
        	thread.start();
        }
        else if(id == R.id.action_encrypt){
        	Thread thread = new Thread()
        	{
        		@Override
        		public void run()
        		{
        			testEncrypt();
        		}
        	};
        	thread.start();
        }
        else if (id == R.id.action_decrypt) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					testDecrypt();
				}
			};
			thread.start();
		}
        else if(id == R.id.action_getcertchain){
        	Thread thread = new Thread()
        	{
				@Override
        		public void run()
        		{
        			testGetCertChain();
        		}
        	};
        	thread.start();
        }
        else if(id == R.id.action_getAllAliases){
        	Thread thread = new Thread()
        	{
        		@Override
        		public void run()
        		{
        			testGetAllAlias();
        		}
        	};
        	thread.start();
        }
        else if(id == R.id.action_getTokenInfo){
        	Thread thread = new Thread()
        	{
        		@Override
        		public void run()
        		{
        			testTokenInfo();
        		}
        	};
        	thread.start();
        }
        else{
        	// Items not handled here go to Activity's default handling, and its result is
        	// returned.
        	retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    // Gets the PIN from the PinManager and, if there is one, verifies the registered certificate with it.
    // Shows a TOAST message with the result.
    public void testPIN(){
    	byte[] inPin = PinManager.getInstance(getApplicationContext()).getPin();
		if (inPin != null) {
			// Success here only means PinManager returned a PIN. The verifyRegisteredCert result
			// is only logged.
			showMsg("testPIN success");
			Utils.Log.d(TAG, "PIN verified");
			if (BaiMobileAgentService.verifyRegisteredCert(inPin, getApplicationContext())) {
				Utils.Log.d(TAG, "verifyRegisteredCert true");
			} else {
				Utils.Log.d(TAG, "verifyRegisteredCert fail");
			}
		} else {
			showMsg("testPIN failed");
			Utils.Log.d(TAG, "PIN verified failed");
		}
    }
    
    private void showMsg(final String msg){
        Utils.Log.d(TAG, msg);
        // Callers run on worker threads, and a Toast must be shown from the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
