package unified.vpn.sdk;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

/**
 * Answer of the daemon service to one message.
 */
public interface DaemonCallback extends android.os.IInterface {
    public static final String DESCRIPTOR = "unified.vpn.sdk.DaemonCallback";

    void onComplete(@NonNull Bundle result) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements DaemonCallback {
        static final int TRANSACTION_onComplete = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DaemonCallback.DESCRIPTOR);
        }

        public static DaemonCallback asInterface(android.os.IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface(DaemonCallback.DESCRIPTOR);
            if (iin instanceof DaemonCallback) {
                return (DaemonCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override public android.os.IBinder asBinder() { return this; }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(DaemonCallback.DESCRIPTOR); return true; }
            if (code == TRANSACTION_onComplete) {
                data.enforceInterface(DaemonCallback.DESCRIPTOR);
                Bundle result = data.readBundle(DaemonCallback.class.getClassLoader());
                onComplete(result != null ? result : new Bundle());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements DaemonCallback {
            private final android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }

            @Override public void onComplete(@NonNull Bundle result) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DaemonCallback.DESCRIPTOR);
                    data.writeBundle(result);
                    mRemote.transact(Stub.TRANSACTION_onComplete, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }
}
