/*
 * Keeps a single shared ConnectionManager that binds the PC/SC lite service, passes its bind,
 * unbind and reader-detach events on to registered ConnectionCallback listeners, and runs
 * Operation objects once a smart-card reader is reachable. init binds the service and creates the
 * middleware, each only when missing; reset unregisters, unbinds and tells every listener onReset,
 * and a service unbind also triggers it. connect calls init, then uses a separate blocking PC/SC
 * binding to ask whether any reader holds a card. If none does, it tries to turn Bluetooth on and
 * connect the first address that BTConnection reports, and only then runs the operation. The
 * handled failures are reported through Operation.onFail rather than thrown.
 */
package com.sec.enterprise.mdm.sc.bai;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.baimobile.android.middleware.JniMiddleware;
import com.baimobile.android.middleware.NormalOpenSSL;
import com.baimobile.android.pcsc.type.BYTE_ARRAY;
import com.baimobile.android.pcsc.type.LPDWORD;
import com.baimobile.android.pcsc.type.SCARD_READERSTATE;
import com.baimobile.android.pcsclite.client.BtReader;
import com.baimobile.android.pcsclite.client.JniPcscLite;
import com.baimobile.android.pcsclite.client.PcscLite;
import com.baimobile.android.pcsclite.client.PcscReaderCallback;
import com.baimobile.android.pcsclite.client.PcscStatusCallback;
import com.sec.enterprise.mdm.sc.bai.pin.PinManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Manages the connection between phone and the reader,
 * Supports multiple callbacks with connection status.
 */

public class ConnectionManager {
	/**
	 * Created on the first getInstance call and kept for the process; the Context from that first
	 * call is the one used afterwards.
	 */
	private static ConnectionManager mConnMgr = null;
    private String TAG = ConnectionManager.class.getSimpleName();
    private Context mContext = null;
    private JniMiddleware mJniMiddleware;
    private PcscLite mPcsc;
    /**
     * Listeners are called in registration order, and registerConnectionCallback keeps each one
     * only once.
     */
    private List<ConnectionCallback> mConnectionCbList = new ArrayList<ConnectionCallback>();

    /**
     * Callback invoked when attaching or detaching a connection.
     */
    public interface ConnectionCallback {
        /*
         * is invoked when the PC/SC service has been bound and is ready for use.
         */
        void onStart();
        /*
         * is invoked when attaching a reader
         */
        void onAttached(String friendlyName, String interfaceType, boolean hasCard);
        /*
         * is invoked when detaching a reader
         */
        void onDetached(String friendlyName, String interfaceType);
        /*
         * is invoked when the PC/SC service connection is reset.
         */
        void onReset();
    }

    
    /**
     * On bind, the PIN manager and certificate cache are initialized before any listener's onStart
     * runs.
     */
    private PcscStatusCallback pcscStatusCallback = new PcscStatusCallback() {

        @Override
        public void onPcscBound(JniPcscLite arg0) {
            Utils.Log.i(TAG, "onPcscBound()");
            // initialize Pincache
            PinManager.getInstance(mContext).init();
            CertificateCache.getInstance(mContext).init();
            // notify callbacks
            if(mConnectionCbList != null && !mConnectionCbList.isEmpty()){
            	for(ConnectionCallback cb : mConnectionCbList) {
            		cb.onStart();
            	}
            }
        }

        @Override
        public void onPcscUnbound() {
            Utils.Log.i(TAG, "onPcscUnbound()");
            // Going through reset clears mPcsc, so the next init binds the service again, and
            // every listener also gets onReset.
            reset();
        }
    };

    /**
     * Only detach events reach the listeners, as onDetached; attach and unsupported-interface
     * events are just logged here.
     */
    private PcscReaderCallback pcscReaderCallback = new PcscReaderCallback() {

        @Override
        public void readerAttached(final String friendlyName, final String interfaceType) {
             Utils.Log.i(TAG, "readerAttached() " + friendlyName + " ,interface " + interfaceType);
             
        }

        @Override
        public void readerDetached(String friendlyName, String interfaceType) {
            Utils.Log.i(TAG, "readerDetached() " + friendlyName + " ,interface " + interfaceType);
        	if(mConnectionCbList != null && !mConnectionCbList.isEmpty()){
            	for(ConnectionCallback cb : mConnectionCbList) {
            		cb.onDetached(friendlyName, interfaceType);
            	}
        	}
        }

        @Override
        public void remoteServiceDoesNotSupportThisInterface() {
            Utils.Log.e(TAG, "remoteServiceDoesNotSupportThisInterface()");
        }

    };

    /**
     * connect calls this on every attempt; each part is created only while its field is null, so
     * later calls reuse the bound service and the middleware. If binding fails, reset clears mPcsc
     * so the next call tries again, listeners get onReset, and the middleware is not created.
     */
    public boolean init(){
    	Utils.Log.i(TAG, "init()");
        if (mPcsc == null) {
            mPcsc = new PcscLite(mContext);
            // Both callbacks are registered before binding so they are in place whenever the
            // service reports the bind.
            mPcsc.register(pcscStatusCallback, null);
            mPcsc.register(pcscReaderCallback, null);
            if (!mPcsc.bindPcscService()) {
                Utils.Log.e(TAG, "PCSCLite service may not be installed yet");
                reset();
                return false;
            }
        }
        if (mJniMiddleware == null ) {
            NormalOpenSSL openssl = new NormalOpenSSL(mContext);
            mJniMiddleware = new JniMiddleware(openssl);
            
        }
        return true;
    }
    
    /**
     * onReset reaches the listeners even when mPcsc was already null; mJniMiddleware is left as it
     * is.
     */
    public void reset(){
    	Utils.Log.d(TAG, "reset");
    	if (mPcsc != null) {
            Utils.Log.i(TAG, "unbind pcsc");
            mPcsc.unregister(pcscStatusCallback);
            mPcsc.unregister(pcscReaderCallback);
            mPcsc.unbindPcscService();
            mPcsc = null;
    	}
    	// notify callbacks
        if(mConnectionCbList != null && !mConnectionCbList.isEmpty()){
        	for(ConnectionCallback cb : mConnectionCbList) {
        		cb.onReset();
        	}
        }
    }
    
    /**
     * Synchronized so that two first calls cannot build two instances, and the constructor's
     * receivers are registered only once.
     */
    public static synchronized ConnectionManager getInstance(Context context) {
    	if (mConnMgr == null) {
            mConnMgr = new ConnectionManager(context);
        }
        return mConnMgr;
    }
    
    public void registerConnectionCallback(ConnectionCallback callback){
    	Utils.Log.d(TAG, "registerConnectionCallback");
		// contains compares with equals, so an equal callback added a second time is ignored.
		if(mConnectionCbList != null && !mConnectionCbList.contains(callback)){
			mConnectionCbList.add(callback);
		}
	}
	
	public void unregisterConnectionCallback(ConnectionCallback callback){
		Utils.Log.d(TAG, "unregisterConnectionCallback");
		if(mConnectionCbList != null && mConnectionCbList.contains(callback)){
			mConnectionCbList.remove(callback);
		}
	}
	
	public void clearConnectionCallback(){
		Utils.Log.d(TAG, "Clear all connection callbacks");
		if(mConnectionCbList != null ){
			mConnectionCbList.clear();
		}
	}
    
    /**
     * The package filter needs the "package" data scheme, because package broadcasts carry
     * package: URIs and would not match without it.
     */
    private ConnectionManager(Context ctx) {
        mContext = ctx;
        // Register for broadcasts on BluetoothAdapter state change
        mContext.registerReceiver(
				mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Register for intent broadcasts for newly added applications
        IntentFilter pkgIntentFilter = new IntentFilter();
        pkgIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgIntentFilter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, pkgIntentFilter);
    }

    /**
     * Returns early on a null intent or action; otherwise it logs the action.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			String action = intent.getAction();
			Utils.Log.d(TAG, "BluetoothReceiver Action " + action);
			if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			}
		}
    };
    
    /**
	 * BroadcastReceiver to handle any package related broadcasts
	 */
	private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			String action = intent.getAction();
			Utils.Log.d(TAG, "mPackageReceiver Action " + action);
			if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
				
			}
		}
	};
    
    /**
     * A non-static inner class, so it can set the enclosing manager's btTurnedON flag when the
     * adapter reports STATE_ON, which enableBT is polling for.
     */
    public class BTAutoEnableReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if(state == BluetoothAdapter.STATE_ON){
                	btTurnedON = true;
                }
            }
		}
    	
    }

	/**
	 * Volatile so that a value written by the receiver is seen by the polling loop in enableBT;
	 * connect clears it before each attempt.
	 */
	private volatile boolean btTurnedON = false;
	private static final long BT_ENABLE_TIMEOUT_MS = 10000;
	private static final long BT_POLL_MS = 100;
    
	/**
	 * This returns false only when there is no Bluetooth adapter. If Bluetooth is already on, it
	 * returns true without waiting; otherwise it waits for STATE_ON for at most
	 * BT_ENABLE_TIMEOUT_MS.
	 */
	public boolean enableBT(Context context)throws RemoteException {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			if (!btAdapter.isEnabled()) { // BT is OFF
				IntentFilter filter = new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED);
				BTAutoEnableReceiver mReceiver =new BTAutoEnableReceiver();
				context.registerReceiver(mReceiver, filter);
				// enable only asks for the change; the loop below checks btTurnedON every
				// BT_POLL_MS, so with a 10000 ms cap and 100 ms steps it sleeps at most 100 times,
				// and it stops early once STATE_ON arrives.
				btAdapter.enable();
				// wait BT auto enable, at most BT_ENABLE_TIMEOUT_MS
				for (long waited = 0; btTurnedON == false && waited < BT_ENABLE_TIMEOUT_MS; waited += BT_POLL_MS) {
					try {
						Thread.sleep(BT_POLL_MS);
					} catch (InterruptedException e) {
						// An interrupt ends the wait at once, and the method still unregisters and
						// returns true.
						break;
					}
				}
				if (btTurnedON) {
					Utils.Log.d(TAG,"Bluetooth now turned ON!");
				}
				// The receiver is unregistered whether STATE_ON arrived or the wait timed out.
				context.unregisterReceiver(mReceiver);
			}
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Synchronized so that only one connection attempt runs at a time on the instance. If a reader
     * already holds a card, the Bluetooth steps are skipped and the operation runs directly.
     */
    public synchronized void connect(Operation operation){
    	if(!init()){// init services.
			operation.onFail(Operation.OPERATION_CONNECT_FAIL);
			return;
		}
    	BlockingPcscServiceConnection pcscConn = null;
    	BTConnection btConn = null;
    	// Cleared so that a STATE_ON seen during an earlier attempt cannot end this attempt's wait
    	// early.
    	btTurnedON = false;
    	try {
    		// A second binding, separate from mPcsc, used only for the card check and closed in
    		// finally.
    		pcscConn = BlockingPcscServiceConnection.bind(mContext);
    		boolean havingConnection = isConnectionAvailable(pcscConn.getService());
        	if(!havingConnection){
        		try{
        			if(!enableBT(mContext)){//Auto enabled BT failed
        				throw new IOException("BT could not be turned ON!");
        			}
        		}catch(Exception e){
    				// Catching here means a failed Bluetooth enable, including the no-adapter
    				// IOException just thrown, is only logged, and the code still goes on to
    				// BTConnection.
    				Utils.Log.e(TAG, "BT connection failed!!");
        		}
        		
        		btConn = BTConnection.bind(mContext);
    			Set<String> btAddrs = btConn.getAddresses();
    			// An empty set fails the attempt through the IOException handler. With two or more
    			// addresses, toArray()[0] takes the first in the set's iteration order.
    			if (btAddrs.isEmpty() || btAddrs.size() == 0) {
    				throw new IOException("no known BT device paired");
    			} else if (btAddrs.size() > 1) {
    				Utils.Log.w(TAG,
    						"More than 1 reader found, choose the first one");
    			}
    			final String btAddr = (String) btAddrs.toArray()[0];
    			BtReader btReader = btConn.getReader();
    			// Any nonzero return code counts as failure and reaches onFail through the
    			// IOException handler.
    			int rc = btReader.connect(btAddr);
    			if (rc != 0) {
    				Utils.Log.e(TAG,"Fail to connect BT " + rc);
    				throw new IOException("Fail to connect BT " + rc);
    			}
        	}
        	// run executes while both connections are still open; finally closes them only after
        	// run returns or throws.
        	operation.run();// run operation after successfully bind BT
        	
    	} catch(InterruptedException e){
    		// Each handled failure sets the operation's status to OPERATION_CONNECT_FAIL. When the
    		// failure comes before run, run is never called.
    		operation.onFail(Operation.OPERATION_CONNECT_FAIL);
    		e.printStackTrace();
    	} catch (IOException e) {
    		operation.onFail(Operation.OPERATION_CONNECT_FAIL);
    		e.printStackTrace();
        } catch (IllegalStateException e) {
        	operation.onFail(Operation.OPERATION_CONNECT_FAIL);
        	e.printStackTrace();
        }finally {
    		// The Bluetooth connection is closed before the blocking service is unbound, and this
    		// also happens when run throws an unhandled exception.
    		if(btConn != null){
    			btConn.close();// close BT after connection done.
    		}
        	if(pcscConn != null){
        		pcscConn.close();// Unbind the connection
        	}
        }
    }
    
    /*
     * Returns true only if at least one reader reports a card present.
     */
    private synchronized boolean isConnectionAvailable(PcscLite pcscLite){
    	Utils.Log.d(TAG, "isConnectionAvailable ");
        boolean rc = false;
        LPDWORD phContext = new LPDWORD();
        // A result of 0 means success here; only then does the method go on, and only then is the
        // context released.
        int result = pcscLite.SCardEstablishContext(2, phContext); // SCARD_SCOPE_SYSTEM

        if(result == 0) {
        	Utils.Log.d(TAG, "SCardEstablishContext ");
            int hContext = phContext.dwValue;
            BYTE_ARRAY mszReaders = new BYTE_ARRAY();
            // The reader names come back as one buffer of names, each ended by a NUL byte, with a
            // further NUL closing the list.
            result = pcscLite.SCardListReaders(hContext,mszReaders, null);
            if(result == 0) {
                // The scan stops before the last byte, so the closing NUL is not counted and each
                // zero found ends one name. For example, "A\0B\0\0" (length 5) is scanned at
                // i=0..3, finds zeros at 1 and 3, and so gives two readers.
                List<Integer> zeroPos = new ArrayList<Integer>();
                // search for zeroes
                for(int i=0,j=mszReaders.bytes.length-1;i<j;i++){
                    if(mszReaders.bytes[i]==0){
                        zeroPos.add(i);
                    }
                }
                int numOfReaders = zeroPos.size();
                Utils.Log.d(TAG,"Found readers "+numOfReaders);
                int start = 0;
                SCARD_READERSTATE[] readerStates = new SCARD_READERSTATE[numOfReaders];
                for(int i=0;i<numOfReaders;i++){

                    readerStates[i] = new SCARD_READERSTATE();

                    // With UNAWARE as the current state, whatever state the service knows counts
                    // as a change, so each entry gets its event state filled in.
                    readerStates[i].dwCurrentState = 0; // SCARD_STATE_UNAWARE
                    // Continuing the example: reader 0 has start 0 and length 1, giving "A", and
                    // start becomes 2; reader 1 has length 3-2=1, giving "B", and start becomes 4.
                    int length = zeroPos.get(i) - start;
                    readerStates[i].szReader = new String(mszReaders.bytes, start, length);
                    start += length + 1; // points to last byte +1 in mszReaders that belongs this reader
                }
                int readersWithCard = 0;
                result = pcscLite.SCardGetStatusChange(hContext, 0xffffffff, readerStates);
                if(result == 0) {
                    for (SCARD_READERSTATE rs : readerStates) {
                        Utils.Log.i(TAG, String.format("%s STATE = 0x%08x", rs.szReader, rs.dwEventState));
                    }
                    for (SCARD_READERSTATE rs : readerStates) {
                        // Only the PRESENT bit counts. For example, 0x22 (PRESENT plus CHANGED) is
                        // counted, while 0x12 (EMPTY plus CHANGED) is not.
                        if ((rs.dwEventState & 0x20) != 0) { // SCARD_STATE_PRESENT
                            readersWithCard++;
                            Utils.Log.d(TAG, "Found reader with card " + rs.szReader);
                        }
                    }
                    Utils.Log.d(TAG, "Num of readers with cards " + readersWithCard);
                    rc = readersWithCard > 0;
                } else {
                	Utils.Log.e(TAG, String.format(" SCardGetStatusChange failed with 0x%08x", result));
                }
            } else {
            	Utils.Log.e(TAG, String.format(" SCardListReaders failed with 0x%08x", result));
            }
            // Runs whenever the context was established, including when listing readers or reading
            // their status failed.
            pcscLite.SCardReleaseContext(hContext);
        } else {
        	Utils.Log.e(TAG, String.format(" SCardEstablishContext failed with 0x%08x", result));
        }
        return rc;
    }
    
    
}
