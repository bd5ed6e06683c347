/*
 * Delivers traffic counter updates from one process to another as one-way binder calls, in the
 * same shape as the server message listener. Receivers extend Stub and implement onTrafficUpdate,
 * and senders wrap a binder with Stub.asInterface. The Proxy writes the token and then the two
 * counters as longs, transmitted first and received second. Stub.onTransact checks the token and
 * reads them back in that order before dispatching.
 */
package unified.vpn.sdk;

import android.os.RemoteException;

public interface IRemoteTrafficListener extends android.os.IInterface {
    public static final String DESCRIPTOR = "unified.vpn.sdk.IRemoteTrafficListener";

    void onTrafficUpdate(long bytesTx, long bytesRx) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IRemoteTrafficListener {
        public Stub() {
            attachInterface(this, IRemoteTrafficListener.DESCRIPTOR);
        }

        public static IRemoteTrafficListener asInterface(android.os.IBinder binder) {
            // Three outcomes: null for a null binder, the local Stub for a binder of this process,
            // and a new Proxy for any other binder.
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface(IRemoteTrafficListener.DESCRIPTOR);
            if (iin instanceof IRemoteTrafficListener) {
                return (IRemoteTrafficListener) iin;
            }
            return new Proxy(binder);
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // The token precedes the arguments in the parcel, so it must be checked and consumed
            // before the first readLong.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(IRemoteTrafficListener.DESCRIPTOR);
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(IRemoteTrafficListener.DESCRIPTOR); return true; }
            switch (code) {
                case Stub.TRANSACTION_onTrafficUpdate:
                    // Reads must follow the Proxy's write order. Swapping these two lines would
                    // swap transmitted and received counts without raising any error.
                    long bytesTx; bytesTx = data.readLong();
                    long bytesRx; bytesRx = data.readLong();
                    onTrafficUpdate(bytesTx, bytesRx);
                    return true;
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        @Override public android.os.IBinder asBinder() { return this; }
        static final int TRANSACTION_onTrafficUpdate = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public static class Proxy implements IRemoteTrafficListener {
            private android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }

            @Override public void onTrafficUpdate(long bytesTx, long bytesRx) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteTrafficListener.DESCRIPTOR);
                    data.writeLong(bytesTx);
                    data.writeLong(bytesRx);
                    // The call is one-way with no reply parcel, so the sender never learns whether
                    // the receiver failed.
                    mRemote.transact(Stub.TRANSACTION_onTrafficUpdate, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }
}
