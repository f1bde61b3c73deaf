/*
 * Presents a registered smart card as a read-only key store. Aliases come from CertificateCache
 * when it is enabled and otherwise from an AliasesOp run through ConnectionManager; certificate
 * chains always come from a GetCertificateChainOp. Keys are BaiPrivateKey wrappers around the
 * requested alias. Containment, size and key-entry checks are all built on engineAliases, so each
 * one repeats the full alias lookup. With no card registered, aliases and chains come back null,
 * and the methods built on them return false or 0. Set and delete throw
 * UnsupportedOperationException, and load does nothing.
 */
package com.sec.enterprise.mdm.sc.bai.jce;

import android.content.Context;

import com.sec.enterprise.knox.ucm.plugin.agent.UcmAgentProviderImpl;
import com.sec.enterprise.mdm.sc.bai.CertificateCache;
import com.sec.enterprise.mdm.sc.bai.ConnectionManager;
import com.sec.enterprise.mdm.sc.bai.Operation;
import com.sec.enterprise.mdm.sc.bai.Utils;
import com.sec.smartcard.pinservice.SmartCardStorage;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class BaiKeystoreSpi extends  UcmAgentProviderImpl.UcmAgentKeyStoreSpi {
    private static final String TAG = "BaiKeystoreSpi";
    private final Context mContext;
    public BaiKeystoreSpi(Context context) {
        mContext = context;
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry,
                               KeyStore.ProtectionParameter protParam) throws KeyStoreException {
        Utils.Log.d(TAG, "engineSetEntry not supported");
        throw new UnsupportedOperationException("SetEntry not supported");
    }

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Utils.Log.d(TAG, "engineGetKey " + alias);
            // Any alias gets a wrapper, without consulting the card or the password; the alias is
            // only resolved when BaiCipherSpi passes its handle to a card operation.
            return new BaiKey.BaiPrivateKey(alias);

    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] cert = null;
        // Without a registered card the method returns null rather than an empty array.
        if ( !SmartCardStorage.isAnyCardRegistered(mContext) ) {
            Utils.Log.d(TAG, "No smartcard registered on the device"+alias);
        } else {
            Utils.Log.d(TAG, "engineGetCertificateChain " + alias);
            Operation.GetCertificateChainOp certChainOp = new Operation.GetCertificateChainOp(mContext, alias);
            ConnectionManager.getInstance(mContext).connect(certChainOp);
            // A null or empty byte result also leaves the return value null; conversion runs
            // whenever bytes came back.
            if ( certChainOp.outCertChain == null || certChainOp.outCertChain.length == 0 ){
                Utils.Log.e(TAG, "CERT_CHAIN is null");
            } else {
                if ( certChainOp.status != Operation.OPERATION_SUCCESS ) {
                    Utils.Log.d(TAG, "FAILED");
                }
                Collection<? extends Certificate> certChainCol = Utils.convertBytyeArrayToX509CertChain(
                        certChainOp.outCertChain);
                // The array is sized from the collection, so its length equals the number of
                // certificates decoded.
                cert = certChainCol.toArray(new Certificate[certChainCol.size()]);
            }
        }
        return cert;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Utils.Log.d(TAG, "engineGetCertificate " + alias);
        Certificate chain[] = engineGetCertificateChain(alias);
        X509Certificate cert = null;
        if ( chain == null || chain.length == 0 ){
            Utils.Log.e(TAG, "engineGetCertificate failed");
        } else {
            // The first element of the chain is returned, cast to X509Certificate; a null or empty
            // chain returns null.
            cert = (X509Certificate)chain[0];
        }
        return cert;
    }

    @Override
    public void engineDeleteEntry(String alias)
            throws KeyStoreException {
        Utils.Log.d(TAG, "engineDeleteEntry " + alias + " not supported");
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public Enumeration<String> engineAliases() {
        // Starting from an empty array means a failed alias operation still yields an empty
        // enumeration; null is returned only when no card is registered.
        String outAliases[] = new String[] {};
        Enumeration<String> aliases = null;

        Utils.Log.d(TAG, "engineAliases ");
        if (!SmartCardStorage.isAnyCardRegistered(mContext)) {
            Utils.Log.d(TAG, "No smartcard registered on the device");
        } else {
            // When the cache is enabled the aliases come from CertificateCache and the card is not
            // queried for them here.
            if (CertificateCache.isCacheEnabled()) {
                outAliases = CertificateCache.getInstance(mContext).aliasesFromCache();
            } else {
                Operation.AliasesOp aliasOp = new Operation.AliasesOp(mContext);
                ConnectionManager.getInstance(mContext).connect(aliasOp);
                if ( aliasOp.status != Operation.OPERATION_SUCCESS )
                    Utils.Log.e(TAG, "operation failed "+aliasOp.status);
                else
                    outAliases = aliasOp.outAliases;
            }
            Utils.Log.d(TAG, "engineAliases size = " + outAliases.length);
            ArrayList<String> aliasList = new ArrayList<String>();
            // The array is copied into a list because Collections.enumeration needs a collection.
            for (int i = 0; i < outAliases.length; i++)
                aliasList.add(outAliases[i]);
            aliases = Collections.enumeration(aliasList);
        }
        return aliases;
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        Utils.Log.d(TAG, "engineContainsAlias " + alias);
        boolean result = false;

        // Each call repeats the full alias lookup from engineAliases, which may contact the card
        // when the cache is off.
        Enumeration<String> aliasList = engineAliases();
        // no card registered
        if (aliasList == null) {
            return false;
        }
        List<String> inAliases = Collections.list(aliasList);
        // List.contains uses String.equals, so the match is exact and case-sensitive.
        if (inAliases.contains(alias)) {
            Utils.Log.d(TAG, "engineContainsAlias contain " + alias);
            result = true;
        }
        else
        	Utils.Log.d(TAG, "engineContainsAlias NOT contain " + alias);

        return result;
    }

    @Override
    public int engineSize() {
        Enumeration<String> aliasList = engineAliases();
        // no card registered
        if (aliasList == null) {
            return 0;
        }
        List<String> inAliases = Collections.list(aliasList);
        Utils.Log.d(TAG, "engineSize = " + inAliases.size());
        return inAliases.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
    	Utils.Log.d(TAG, "engineIsKeyEntry " + alias);
        // Every alias the card lists counts as a key entry.
        return engineContainsAlias(alias);
        
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Utils.Log.d(TAG, "engineIsCertificateEntry not supported " + alias);
        // Certificate-only entries are never reported; every listed alias counts as a key entry
        // instead.
        return false;
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // The parameter is ignored; card state is read on each later call instead of at load time.
        Utils.Log.d(TAG, "engineLoad ");
    }



}
