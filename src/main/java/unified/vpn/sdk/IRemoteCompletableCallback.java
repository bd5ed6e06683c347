/*
 * Binder interface for the outcome of a remote operation with no value: onComplete, or onError
 * with an ExceptionContainer. Stub receives the two transactions and dispatches them, and Proxy
 * sends them one-way. _Parcel writes the container behind a presence flag so a null container
 * survives the trip. asInterface returns the local object in the same process and a Proxy
 * otherwise.
 */
package unified.vpn.sdk;

import android.os.RemoteException;

public interface IRemoteCompletableCallback extends android.os.IInterface {
    public static final String DESCRIPTOR = "unified.vpn.sdk.IRemoteCompletableCallback";

    void onComplete() throws RemoteException;

    void onError(ExceptionContainer exceptionContainer) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IRemoteCompletableCallback {
        public Stub() {
            attachInterface(this, IRemoteCompletableCallback.DESCRIPTOR);
        }

        public static IRemoteCompletableCallback asInterface(android.os.IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface(IRemoteCompletableCallback.DESCRIPTOR);
            if (iin instanceof IRemoteCompletableCallback) {
                return (IRemoteCompletableCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // Every app-defined transaction code is checked against the descriptor before
            // dispatch; INTERFACE_TRANSACTION and other system codes skip the check.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(IRemoteCompletableCallback.DESCRIPTOR);
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(IRemoteCompletableCallback.DESCRIPTOR); return true; }
            switch (code) {
                case Stub.TRANSACTION_onComplete:
                    onComplete();
                    return true;
                case Stub.TRANSACTION_onError:
                    // The container is null when the sender passed null; the flag written by
                    // writeTypedValue decides.
                    ExceptionContainer exceptionContainer; exceptionContainer = _Parcel.readTypedValue(data, ExceptionContainer.CREATOR);
                    onError(exceptionContainer);
                    return true;
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        @Override public android.os.IBinder asBinder() { return this; }
        /**
         * onComplete is the first call code and onError the next; both sides must agree on them.
         */
        static final int TRANSACTION_onComplete = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onError = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

        public static class Proxy implements IRemoteCompletableCallback {
            private android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }

            @Override public void onComplete() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteCompletableCallback.DESCRIPTOR);
                    // One-way, so the call returns without waiting and no reply parcel is passed
                    // or read.
                    mRemote.transact(Stub.TRANSACTION_onComplete, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }

            @Override public void onError(ExceptionContainer exceptionContainer) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteCompletableCallback.DESCRIPTOR);
                    // The container follows the token as a presence flag and then its own fields.
                    _Parcel.writeTypedValue(data, exceptionContainer);
                    mRemote.transact(Stub.TRANSACTION_onError, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }

    static class _Parcel {
        /**
         * Writes 1 and then the object's fields, or only 0 for null.
         */
        public static void writeTypedValue(android.os.Parcel parcel, android.os.Parcelable p) { if (p != null) { parcel.writeInt(1); p.writeToParcel(parcel, 0); } else { parcel.writeInt(0); } }

        /**
         * A flag of 0 yields null without touching the creator; any other value reads an object
         * through it.
         */
        public static <T> T readTypedValue(android.os.Parcel in, android.os.Parcelable.Creator<T> c) { return (0 != in.readInt()) ? c.createFromParcel(in) : null; }
    }
}
