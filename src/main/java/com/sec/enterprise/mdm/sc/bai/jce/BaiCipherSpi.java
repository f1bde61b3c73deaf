/*
 * Implements an RSA cipher whose private-key work is done on a registered smart card rather than
 * in this process. engineInit stores the card key and the direction, and the constructor plus
 * engineSetPadding decide whether PKCS#1 v1.5 padding is requested. engineDoFinal first demands a
 * PIN from PinManager and a registered certificate for that PIN. It then wraps the input slice,
 * key handle, PIN and padding flag in an encryption or decryption operation and runs it through
 * ConnectionManager. Finally it reads back the operation's status and output field. engineInit
 * must run before engineDoFinal, which needs both the key and the mode it sets.
 */
package com.sec.enterprise.mdm.sc.bai.jce;

import android.content.Context;

import com.sec.enterprise.knox.ucm.plugin.agent.UcmAgentProviderImpl;
import com.sec.enterprise.mdm.sc.bai.BaiMobileAgentService;
import com.sec.enterprise.mdm.sc.bai.ConnectionManager;
import com.sec.enterprise.mdm.sc.bai.Operation;
import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.enterprise.mdm.sc.bai.pin.PinManager;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class BaiCipherSpi extends UcmAgentProviderImpl.UcmAgentCipherSpi  {
    private static final String TAG = "BaiCipherSpi";
    /**
     * True asks the card for PKCS#1 v1.5 padding; the constructor sets it from the transformation,
     * a later engineSetPadding call overwrites it, and each operation receives it.
     */
    private boolean hasPadding = false;
    /**
     * Starts at 0, which matches neither Cipher.ENCRYPT_MODE (1) nor Cipher.DECRYPT_MODE (2), so
     * engineDoFinal before engineInit ends in the unsupported-mode branch.
     */
    int opMode;
    private Context context;
    private String algorithm;
    private BaiKey mKey;


    public BaiCipherSpi(String algorithm, Context context) throws NoSuchPaddingException, NoSuchAlgorithmException {
        Utils.Log.d(TAG, "Constructor algorithm " + algorithm);
        this.context = context; 

        // Only this exact transformation, in any letter case, turns padding on; "RSA" or
        // "RSA/ECB/NoPadding" leave it off.
        if (algorithm.equalsIgnoreCase("RSA/ECB/PKCS1Padding")) {
        		this.hasPadding = true;
        } else {
        		this.hasPadding = false;
        }
        this.algorithm = algorithm;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        Utils.Log.d(TAG, "engineSetMode"+mode);
        // Locale.ROOT makes the upper-casing independent of the device locale, so the comparison
        // below behaves the same everywhere.
        String modeUpper = mode.toUpperCase(Locale.ROOT);
        if ("NONE".equals(modeUpper) || "ECB".equals(modeUpper)) {
            // accept, we always do ECB
        } else {
            throw new NoSuchAlgorithmException("mode not supported: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        Utils.Log.d(TAG, "engineSetPadding"+padding);
        String paddingUpper = padding.toUpperCase(Locale.ROOT);
        // Whichever padding call comes last wins over the value the constructor derived from the
        // transformation.
        if ("PKCS1PADDING".equals(paddingUpper)) {
            // accept, we always do PKCS#1 v1.5 padding
            hasPadding = true;
        } else if ("NOPADDING".equals(paddingUpper)) {
            hasPadding = false;
        } else {
            throw new NoSuchPaddingException("padding not supported: " + padding);
        }
    }


    @Override
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] outData = null;
        // The PIN is fetched again on every call; a null or empty PIN is reported as an unchecked
        // IllegalStateException, not one of the declared cipher exceptions.
        byte[] pin = PinManager.getInstance(context).getPin();

        if (pin == null || pin.length == 0) {
            Utils.Log.e(TAG, "Not authenticated");
            throw new IllegalStateException("Not authenticated");
        }

        // The fetched PIN is also what gets checked against the registered card certificate, so a
        // PIN that fails here stops the call before any card operation.
        if (BaiMobileAgentService.verifyRegisteredCert(pin, context)==false) {
            Utils.Log.e(TAG, "No smartcard registered on the device");
            throw new IllegalStateException("Card not registered");
        }

        // Only the requested slice of the buffer goes to the card.
        if (input != null && (inputOffset != 0 || inputLen != input.length)) {
            input = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
        }

        // ConnectionManager.connect runs the operation and fills in its status and output; a
        // non-success status becomes IllegalStateException carrying that status, and a success
        // with no output becomes IllegalBlockSizeException.
        if(opMode == Cipher.ENCRYPT_MODE){
            Operation.EncryptionOp encryptionOp = new Operation.EncryptionOp(context,
                    mKey.getKeyHandle(), input, pin, hasPadding);
            ConnectionManager.getInstance(context).connect(encryptionOp);
            if ( encryptionOp.status != Operation.OPERATION_SUCCESS ) {
                Utils.Log.e(TAG, "encrypt failed");
                throw new IllegalStateException("Operation failed "+encryptionOp.status);
            }
            if(encryptionOp.outEncryptedData == null)
                throw new IllegalBlockSizeException("Decryption Failed "+encryptionOp.status);
            outData = encryptionOp.outEncryptedData;

        } else if(opMode == Cipher.DECRYPT_MODE){
            Operation.DecryptionOp decryptionOp = new Operation.DecryptionOp(context,
                    mKey.getKeyHandle(), input, pin, hasPadding);
            ConnectionManager.getInstance(context).connect(decryptionOp);
            if ( decryptionOp.status != Operation.OPERATION_SUCCESS ) {
                Utils.Log.e(TAG, "decrypt failed");
                throw new IllegalStateException("Operation failed "+decryptionOp.status);
            }
            if(decryptionOp.outDecryptedData == null)
                throw new IllegalBlockSizeException("Decryption Failed "+decryptionOp.status);
            outData = decryptionOp.outDecryptedData;
        }else {
            // should never throw, Initialization is already taking care of this
            Utils.Log.e(TAG, "Mode not supported "+opMode);
            throw new IllegalStateException("Mode not supported" + opMode);
        }
        return outData;

    }

	/**
	 * Anything other than encrypt or decrypt, for example Cipher.WRAP_MODE (3), is rejected as
	 * InvalidKeyException. The SecureRandom is not used, since the card does the work.
	 */
	public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException{
        Utils.Log.d(TAG, "engineInit " + opmode);
		if (!(key instanceof BaiKey)) {
            Utils.Log.e(TAG, "not bai key");
            throw new InvalidKeyException("not bai key");
		}
        if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.ENCRYPT_MODE) {
            Utils.Log.e(TAG, "opMode not supported");
            throw new InvalidKeyException("opMode not supported");
        }
        // Fields are assigned only after both checks pass, so a rejected init leaves any earlier
        // key and mode in place.
        mKey = (BaiKey)key;
        opMode = opmode;

    }

}
