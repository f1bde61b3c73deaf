/*
 * A key that carries no key material, only a string alias that names a key on the card and is
 * handed to card operations as its handle. It reports RSA and returns null for both format and
 * encoding. The two nested subclasses add the PrivateKey or SecretKey marker interface around the
 * same alias.
 */
package com.sec.enterprise.mdm.sc.bai.jce;

import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

public class BaiKey implements Key {
    private String mAlias;
    public BaiKey(String key) {
        mAlias = key;
    }
    /**
     * Get the key handle associated with the supplied key, if any,
     * otherwise returns null.
     */
    protected static String getKeyHandle(Key key) {
        // The instanceof test is already false for null, so any null or non-BaiKey argument yields
        // null.
        if (key == null || !(key instanceof BaiKey)) {
            return null;
        }
        return ((BaiKey)key).getKeyHandle();
    }

	public String getKeyHandle() {
		return mAlias;
	}
    
	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
	
	
    /**
     * BaiKeystoreSpi.engineGetKey hands out this type, and BaiCipherSpi accepts it because it is a
     * BaiKey.
     */
    public static final class BaiPrivateKey extends BaiKey implements
    PrivateKey {

        public BaiPrivateKey(final String key) {
            super(key);
        }

    }
    public static final class BaiSecretKey extends BaiKey implements
    SecretKey {

        public BaiSecretKey(final String key) {
            super(key);
        }

    }
}
