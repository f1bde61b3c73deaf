package com.sec.enterprise.mdm.sc.bai;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Certificate cache mechanism, following APIs represent it:<br>
 * void init()<br>
 * void clearCache()<br>
 * byte[] getCertificateChainFromCache(String alias)<br>
 * String[] aliasesFromCache()<br>
 * boolean refreshCertCache(boolean forceRefresh)<br>
 * boolean isCacheEnabled()<br>
 */
public class CertificateCache implements ConnectionManager.ConnectionCallback {
	private static final boolean CACHE_ENABLED = false;
	private static final String TAG = "CertificateCache" ;

	private Context mContext;

	private static CertificateCache mCertCache = null ;
    private Map<String, byte[]> mCertificateCacheMap = new HashMap<String, byte[]>();

	private CertificateCache(Context context) {
		mContext = context;
        // isCacheEnabled() always returns false, so this constructor never registers the instance
        // for connection callbacks.
        if (isCacheEnabled()) {
            ConnectionManager.getInstance(mContext).registerConnectionCallback(this);
        }
	}

	/**
	 * Singleton: the context from the first call is kept, and contexts passed on later calls are
	 * ignored.
	 */
	public synchronized static CertificateCache getInstance(Context context) {
		if (mCertCache == null) {
			mCertCache = new CertificateCache(context);
		}
		return mCertCache;
	}

    /**
     * Returns whether cache is enabled or not.
     * @return always returns false, cache will not be used
     */
    public static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Initializes the cache; currently does nothing.
     */
    public void init() {
    }

    /**
     * Returns certificate chain from cache, if cache doesn't contain it or
     * cache is empty, it will return null.
     * @param alias alias of the certificate chain
     * @return return byte[] from cache, if no cache or no record for alias, return null.
     */
    public byte[] getCertificateChainFromCache(final String alias) {

        Utils.Log.i(TAG, "getCertificateChainFromCache from cache " +alias);
        // The cache refreshes before it is read, so an empty cache triggers card reads while the
        // map lock is held. The method returns null both when the cache is empty and when the
        // alias is absent.
        synchronized(mCertificateCacheMap) {
            refreshCacheInternal(false);
            byte[] data = null;

            if (mCertificateCacheMap.isEmpty()) {
                Utils.Log.e(TAG, "getCertificateChainFromCache empty ");
            }
            else if (!mCertificateCacheMap.containsKey(alias)) {
                Utils.Log.e(TAG, "getCertificateChainFromCache is no avail " + alias);
            }
            else {
                Utils.Log.i(TAG, "certificate returned from cache "+alias );
                data = mCertificateCacheMap.get(alias);
            }

            return data;
        }
    }

    /**
     * Returns aliases list from cache, if avail, if empty returns length 0 String[]
     * @return cached aliases
     */
    public String[] aliasesFromCache() {
        Utils.Log.i(TAG, "aliases from cache");
        String[] aliases;
        synchronized(mCertificateCacheMap)
        {
            refreshCacheInternal(false);
            if (mCertificateCacheMap.isEmpty()) {
                Utils.Log.e(TAG, "aliasesFromCache empty");
                aliases = new String[0];
            }
            else {
                Utils.Log.i(TAG, "aliases from cache size " + mCertificateCacheMap.size());

                Set<String> aliasesSet = mCertificateCacheMap.keySet();
                // HashMap key order is unspecified, so the returned aliases come in no fixed
                // order.
                aliases = aliasesSet.toArray(new String[aliasesSet.size()]);

            }

            return aliases;
        }
    }

    /**
     * Refresh certificate cache
     *
     * @param forceRefresh if false, the cache is only populated when it is empty; otherwise the cache
     *                     is cleared before refresh.
     * @return false if cache refresh failed or was skipped.
     */
    public boolean refreshCertCache(boolean forceRefresh) {
        Utils.Log.d(TAG, "refreshCertCache force "+ forceRefresh);
        synchronized(mCertificateCacheMap)
        {
            return refreshCacheInternal(forceRefresh);
        }
    }

    /**
     * Every caller holds the map lock before this method takes the instance lock. Keep that order
     * wherever both locks are needed.
     */
    synchronized private boolean refreshCacheInternal(boolean forceRefresh) {

        boolean refreshed = false;

        Utils.Log.d(TAG, "refreshCacheInternal force " + forceRefresh);
        if (forceRefresh) {
            // A forced refresh clears first, so if listing the aliases fails, the cache stays
            // empty.
            mCertificateCacheMap.clear();
        }
        else if (!mCertificateCacheMap.isEmpty()) {
            // A non-forced refresh of a populated cache returns false even though data is present.
            Utils.Log.d(TAG, "refreshCacheInternal skipped, it is already populated");
            return refreshed;
        }

        Utils.Log.d(TAG, "before Refresh cert " + mCertificateCacheMap.size());

        Operation.AliasesOp operation = new Operation.AliasesOp(mContext);
        // The status and output fields are read as soon as connect returns, so connect must
        // complete the operation before returning.
        ConnectionManager.getInstance(mContext).connect(operation);

        if (operation.status != Operation.OPERATION_SUCCESS) {
            Utils.Log.e(TAG, "refreshCacheInternal: get alliases failed");
        }
        else {
            String[] aliases = operation.outAliases;
            for (final String alias : aliases) {
                Operation.GetCertificateChainOp certOperation = new Operation.GetCertificateChainOp(mContext, alias);
                ConnectionManager.getInstance(mContext).connect(certOperation);

                if (certOperation.status != Operation.OPERATION_SUCCESS) {
                    // A failed alias is only skipped. The refresh still counts as done, even if no
                    // certificate was added.
                    Utils.Log.d(TAG, "refreshCacheInternal operation get cert failed skip for " + alias);
                }
                else {
                    Utils.Log.d(TAG, "add " + alias);
                    mCertificateCacheMap.put(alias, certOperation.outCertChain);
                }
            }

            Utils.Log.d(TAG, "Refresh total cert " + mCertificateCacheMap.size());
            Utils.Log.d(TAG, "Refresh done ");
            refreshed = true;
        }
        return refreshed;
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
        Utils.Log.d(TAG, "clearCache");
        synchronized(mCertificateCacheMap)
        {
            mCertificateCacheMap.clear();
            Utils.Log.d(TAG, "clearCache done");
        }
    }

    /**
     * Returns true if cache is empty.
     * @return true if cache is empty otherwise false.
     */
    public boolean isCacheEmpty() {
        Utils.Log.d(TAG, "isCacheEmpty");
        synchronized(mCertificateCacheMap)
        {
            Utils.Log.d(TAG, "isCacheEmpty " + mCertificateCacheMap.isEmpty());
            return mCertificateCacheMap.isEmpty();
        }
    }

	@Override
	public void onStart() {
		Utils.Log.d(TAG, "onStart ");
        // The refresh runs on a new thread, so the callback returns without waiting for the map
        // lock or for card reads.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.Log.d(TAG, "run refreshCache Thread ");

                refreshCertCache(false);
            }
        });
        thread.start();
	}
	
	@Override
	public void onAttached(String cardName, String cardType, boolean isCardExist) {
		Utils.Log.d(TAG, "onAttached " + isCardExist);
        // Only a present card triggers a load. A non-forced refresh leaves an already populated
        // cache untouched.
        if (isCardExist)
        {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.Log.d(TAG, "run refreshCache Thread ");

                    refreshCertCache(false);
                }
            });
            thread.start();
        }
    }

    @Override
    public void onDetached(String cardName, String cardType) {
        // Clearing on detach and on reset lets the next start or attach reload the cache from the
        // card.
        Utils.Log.d(TAG, "onDetached reset cache ");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.Log.d(TAG, "run clearCache Thread ");
                clearCache();
            }
        });
        thread.start();

    }
	
	@Override
	public void onReset() {
		Utils.Log.d(TAG, "onReset clear cache ");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.Log.d(TAG, "run clearCache Thread ");
                clearCache();
            }
        });
        thread.start();
	}
}
