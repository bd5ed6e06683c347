/*
 * Carries server messages across a binder boundary as one-way calls. A receiver extends Stub and
 * implements onServerMessage, and a sender wraps the receiver's binder with Stub.asInterface and
 * calls the object it gets back. When that binder lives in the same process, the Stub itself comes
 * back and the call is a plain method call. Otherwise a Proxy writes the interface token and the
 * string into a parcel and sends it, and Stub.onTransact checks the token, reads the string back
 * and dispatches it.
 */
package unified.vpn.sdk;

import android.os.RemoteException;

public interface IRemoteServerMessageListener extends android.os.IInterface {
    public static final String DESCRIPTOR = "unified.vpn.sdk.IRemoteServerMessageListener";

    void onServerMessage(String message) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IRemoteServerMessageListener {
        public Stub() {
            attachInterface(this, IRemoteServerMessageListener.DESCRIPTOR);
        }

        public static IRemoteServerMessageListener asInterface(android.os.IBinder binder) {
            // A null binder gives null. A binder registered by a Stub in this process returns that
            // Stub, so no parceling happens.
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface(IRemoteServerMessageListener.DESCRIPTOR);
            if (iin instanceof IRemoteServerMessageListener) {
                return (IRemoteServerMessageListener) iin;
            }
            return new Proxy(binder);
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range carry a token, since system codes have none. A
            // parcel whose token differs from DESCRIPTOR makes enforceInterface throw before the
            // message is read.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(IRemoteServerMessageListener.DESCRIPTOR);
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(IRemoteServerMessageListener.DESCRIPTOR); return true; }
            switch (code) {
                case Stub.TRANSACTION_onServerMessage:
                    String message; message = data.readString();
                    onServerMessage(message);
                    return true;
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        @Override public android.os.IBinder asBinder() { return this; }
        static final int TRANSACTION_onServerMessage = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public static class Proxy implements IRemoteServerMessageListener {
            private android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }

            @Override public void onServerMessage(String message) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteServerMessageListener.DESCRIPTOR);
                    data.writeString(message);
                    // FLAG_ONEWAY with a null reply parcel means the sender does not wait for the
                    // receiver, and nothing the receiver throws comes back to it.
                    mRemote.transact(Stub.TRANSACTION_onServerMessage, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }
}
