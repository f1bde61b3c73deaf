/*
 * Defines a one-way binder callback that tells another process its credential storage changed.
 * Stub receives incoming transactions and runs onCredentialStorageChange for code 1. Proxy wraps a
 * remote binder and sends that same code, carrying only the interface token. asInterface returns
 * the local implementation when the binder lives in this process, and a Proxy otherwise.
 */
package com.samsung.ucs.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface  IUcsAgentServiceCallback extends IInterface {
    abstract class Stub extends Binder implements
            IUcsAgentServiceCallback {
        private static final String DESCRIPTOR = "com.samsung.ucs.agent.IUcsAgentServiceCallback";
        static final int TRANSACTION_onCredentialStorageChange = 1;

        public Stub() {
            this.attachInterface(this,
                    "com.samsung.ucs.agent.IUcsAgentServiceCallback");
        }

        /**
         * A null binder gives null. A binder from the same process comes back as the object
         * itself, so its calls skip parceling.
         */
        public static IUcsAgentServiceCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            else {
                IInterface iin = obj
                        .queryLocalInterface("com.samsung.ucs.agent.IUcsAgentServiceCallback");

                return ((iin != null) && (iin instanceof IUcsAgentServiceCallback)) ? (IUcsAgentServiceCallback) iin
                        : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            boolean retval = true;

            switch (code) {
                case Stub.INTERFACE_TRANSACTION:
                    reply.writeString(Stub.DESCRIPTOR);
                    break;
                case TRANSACTION_onCredentialStorageChange:
                    // enforceInterface throws if the parcel's token does not match DESCRIPTOR,
                    // which is why the Proxy writes the token before anything else.
                    data.enforceInterface(Stub.DESCRIPTOR);
                    onCredentialStorageChange();
                    break;
                default:
                    // Any other code goes to Binder's default handling, and its result becomes the
                    // return value.
                    retval = super.onTransact(code, data, reply, flags);
                    break;
            }
            return retval;
        }

        private static class Proxy implements IUcsAgentServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onCredentialStorageChange() throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting for the
                    // remote method to run. The finally block recycles the parcel even if transact
                    // throws.
                    mRemote.transact(Stub.TRANSACTION_onCredentialStorageChange,
                            data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    public void onCredentialStorageChange() throws RemoteException;
}
