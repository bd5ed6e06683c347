/*
 * Defines a binder contract with two one-way notifications, a state change and an error, each
 * carrying one parcelable value across processes. Proxy turns each call into a transaction with
 * its own code, writing the token, a presence flag and the value. Stub.onTransact checks the
 * token, picks the method by code, rebuilds the value with its creator and calls the subclass.
 * asInterface returns the local Stub for in-process binders and a Proxy otherwise, and Default
 * ignores both calls.
 */
package unified.vpn.sdk;

import android.os.RemoteException;

public interface IRemoteVpnStateListener extends android.os.IInterface {
    public static final String DESCRIPTOR = "unified.vpn.sdk.IRemoteVpnStateListener";

    void vpnStateChanged(VpnState vpnState) throws RemoteException;

    void vpnError(ExceptionContainer exceptionContainer) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IRemoteVpnStateListener {
        public Stub() {
            attachInterface(this, IRemoteVpnStateListener.DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is registered under DESCRIPTOR
         * is returned directly, so listeners in the same process get direct calls. Any other
         * binder becomes a Proxy.
         */
        public static IRemoteVpnStateListener asInterface(android.os.IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface(IRemoteVpnStateListener.DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteVpnStateListener) {
                return (IRemoteVpnStateListener) iin;
            }
            return new Proxy(binder);
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range must start with the DESCRIPTOR token written by
            // Proxy, and a mismatch stops dispatch. INTERFACE_TRANSACTION just reports the
            // descriptor.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(IRemoteVpnStateListener.DESCRIPTOR);
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(IRemoteVpnStateListener.DESCRIPTOR); return true; }
            switch (code) {
                case Stub.TRANSACTION_vpnStateChanged:
                    // The VpnState creator reads after the presence flag. If the flag is 0,
                    // vpnStateChanged receives null.
                    VpnState vpnState; vpnState = _Parcel.readTypedValue(data, VpnState.CREATOR);
                    vpnStateChanged(vpnState);
                    return true;
                case Stub.TRANSACTION_vpnError:
                    // This mirrors the vpnError write. For example, a Proxy call with null writes
                    // only 0, so exceptionContainer arrives as null.
                    ExceptionContainer exceptionContainer; exceptionContainer = _Parcel.readTypedValue(data, ExceptionContainer.CREATOR);
                    vpnError(exceptionContainer);
                    return true;
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        @Override public android.os.IBinder asBinder() { return this; }
        /**
         * The two codes are FIRST_CALL_TRANSACTION plus 0 and plus 1. Stub and Proxy must use the
         * same numbers, and reordering them would route state changes to vpnError.
         */
        static final int TRANSACTION_vpnStateChanged = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_vpnError = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

        public static class Proxy implements IRemoteVpnStateListener {
            private android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return IRemoteVpnStateListener.DESCRIPTOR; }

            @Override public void vpnStateChanged(VpnState vpnState) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVpnStateListener.DESCRIPTOR);
                    _Parcel.writeTypedValue(data, vpnState);
                    // The reply is null and FLAG_ONEWAY is set, so the sender does not block on
                    // the listener. Failures inside the listener are not returned here.
                    mRemote.transact(Stub.TRANSACTION_vpnStateChanged, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }

            @Override public void vpnError(ExceptionContainer exceptionContainer) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVpnStateListener.DESCRIPTOR);
                    _Parcel.writeTypedValue(data, exceptionContainer);
                    // Uses the second code, so the receiving switch routes this parcel to vpnError
                    // rather than vpnStateChanged.
                    mRemote.transact(Stub.TRANSACTION_vpnError, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }

    /**
     * Returns a null binder and silently drops both notifications.
     */
    static class Default implements IRemoteVpnStateListener {
        @Override public android.os.IBinder asBinder() { return null; }
        @Override public void vpnStateChanged(VpnState vpnState) throws RemoteException {}
        @Override public void vpnError(ExceptionContainer exceptionContainer) throws RemoteException {}
    }

    static class _Parcel {
        public static void writeTypedValue(android.os.Parcel parcel, android.os.Parcelable p) { writeTypedObject(parcel, p, 0); }

        /**
         * Consumes the presence int. A nonzero value hands the remaining bytes to the creator, and
         * 0 yields null.
         */
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) { return (0 != parcel.readInt()) ? c.createFromParcel(parcel) : null; }

        /**
         * The write order is flag then object body, which the read side expects. The flags value
         * is always 0 here.
         */
        private static <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int parcelableFlags) { if (value != null) { parcel.writeInt(1); value.writeToParcel(parcel, parcelableFlags); } else { parcel.writeInt(0); } }

        public static <T> T readTypedValue(android.os.Parcel in, android.os.Parcelable.Creator<T> c) { return readTypedObject(in, c); }

    }
}
