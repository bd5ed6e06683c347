/*
 * Declares a binder interface with one call, sendMessage, carrying a message code, a Bundle and a
 * DaemonCallback binder. Stub is the receiving side: it unpacks the transaction and calls its own
 * sendMessage. Proxy is the calling side: it writes the same fields in the same order as a one-way
 * transaction, so answers arrive only through the callback. asInterface picks between the local
 * object and a Proxy.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

/**
 * Binder interface of {@link DaemonsService}: one message with a code and its data, answered
 * through the callback.
 */
public interface IDaemonsService extends android.os.IInterface {
    /**
     * Both sides must use this exact token; enforceInterface rejects a transaction whose token
     * differs.
     */
    public static final String DESCRIPTOR = "unified.vpn.sdk.IDaemonsService";

    void sendMessage(int what, @NonNull Bundle bundle, @NonNull DaemonCallback callback) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IDaemonsService {
        /**
         * The first and only app-defined transaction code; Proxy and Stub must agree on it.
         */
        static final int TRANSACTION_sendMessage = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, IDaemonsService.DESCRIPTOR);
        }

        public static IDaemonsService asInterface(android.os.IBinder binder) {
            if (binder == null) return null;
            // In the same process queryLocalInterface returns the Stub itself, so calls skip
            // parceling; a remote binder is wrapped in a Proxy.
            android.os.IInterface iin = binder.queryLocalInterface(IDaemonsService.DESCRIPTOR);
            if (iin instanceof IDaemonsService) {
                return (IDaemonsService) iin;
            }
            return new Proxy(binder);
        }

        @Override public android.os.IBinder asBinder() { return this; }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(IDaemonsService.DESCRIPTOR); return true; }
            if (code == TRANSACTION_sendMessage) {
                // Reads must mirror the Proxy's writes: token, int, Bundle, then the callback
                // binder.
                data.enforceInterface(IDaemonsService.DESCRIPTOR);
                int what = data.readInt();
                // This interface's class loader is used to unparcel custom values inside the
                // Bundle.
                Bundle bundle = data.readBundle(IDaemonsService.class.getClassLoader());
                DaemonCallback callback = DaemonCallback.Stub.asInterface(data.readStrongBinder());
                // A null Bundle is replaced by an empty one to keep the NonNull contract; nothing
                // is written to reply.
                sendMessage(what, bundle != null ? bundle : new Bundle(), callback);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDaemonsService {
            private final android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }

            @Override public void sendMessage(int what, @NonNull Bundle bundle, @NonNull DaemonCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IDaemonsService.DESCRIPTOR);
                    data.writeInt(what);
                    data.writeBundle(bundle);
                    data.writeStrongBinder(callback.asBinder());
                    // One-way: the answer comes back through the callback.
                    mRemote.transact(Stub.TRANSACTION_sendMessage, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }
}
