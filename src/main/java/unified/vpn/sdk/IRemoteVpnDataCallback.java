/*
 * Defines a binder contract with one one-way call that carries a Bundle from a caller to a
 * receiver, possibly in another process. On the sending side, Proxy writes the interface token, a
 * presence flag and the bundle into a Parcel and transacts without waiting for a reply. On the
 * receiving side, Stub.onTransact checks the token, rebuilds the bundle and calls the subclass's
 * onVpnCall. asInterface decides which side a caller gets, and Default is a do-nothing
 * implementation.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.RemoteException;

public interface IRemoteVpnDataCallback extends android.os.IInterface {
    public static final String DESCRIPTOR = "unified.vpn.sdk.IRemoteVpnDataCallback";

    void onVpnCall(Bundle args) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IRemoteVpnDataCallback {
        public Stub() {
            attachInterface(this, IRemoteVpnDataCallback.DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process already holds the Stub under
         * DESCRIPTOR, so that Stub is returned and calls skip parceling. Any other binder is
         * wrapped in a Proxy.
         */
        public static IRemoteVpnDataCallback asInterface(android.os.IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface(IRemoteVpnDataCallback.DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteVpnDataCallback) {
                return (IRemoteVpnDataCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // The token check passes only if the sender wrote DESCRIPTOR first, as Proxy does with
            // writeInterfaceToken. For that reason the token must be read before any argument.
            // INTERFACE_TRANSACTION is answered with the descriptor and needs no token.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(IRemoteVpnDataCallback.DESCRIPTOR);
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(IRemoteVpnDataCallback.DESCRIPTOR); return true; }
            switch (code) {
                case Stub.TRANSACTION_onVpnCall:
                    // This mirrors Proxy's write order: a presence int, then the bundle. A flag of
                    // 0 yields a null args.
                    Bundle args; args = _Parcel.readTypedValue(data, Bundle.CREATOR);
                    onVpnCall(args);
                    return true;
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        @Override public android.os.IBinder asBinder() { return this; }
        /**
         * Stub and Proxy must agree on this code. Adding a method before it would shift the
         * numbering on both sides.
         */
        static final int TRANSACTION_onVpnCall = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public static class Proxy implements IRemoteVpnDataCallback {
            private android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return IRemoteVpnDataCallback.DESCRIPTOR; }

            @Override public void onVpnCall(Bundle args) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteVpnDataCallback.DESCRIPTOR);
                    _Parcel.writeTypedValue(data, args);
                    // Because the call is FLAG_ONEWAY, the reply parcel is null and transact
                    // returns without waiting. An exception thrown inside the receiver's onVpnCall
                    // never reaches this caller.
                    mRemote.transact(Stub.TRANSACTION_onVpnCall, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }

    /**
     * Returns a null binder and ignores every call, which can serve as a placeholder when no real
     * callback exists.
     */
    static class Default implements IRemoteVpnDataCallback {
        @Override public android.os.IBinder asBinder() { return null; }
        @Override public void onVpnCall(Bundle args) throws RemoteException {}
    }

    static class _Parcel {
        public static void writeTypedValue(android.os.Parcel parcel, android.os.Parcelable p) { writeTypedObject(parcel, p, 0); }

        /**
         * Reads the int written by writeTypedObject. For example, 0 returns null without touching
         * the rest of the parcel, while 1 lets the creator read the object that follows.
         */
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) { return (0 != parcel.readInt()) ? c.createFromParcel(parcel) : null; }

        /**
         * Writes 1 followed by the object's own fields, or just 0 for null. The read side depends
         * on this exact order.
         */
        private static <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int parcelableFlags) { if (value != null) { parcel.writeInt(1); value.writeToParcel(parcel, parcelableFlags); } else { parcel.writeInt(0); } }

        public static <T> T readTypedValue(android.os.Parcel in, android.os.Parcelable.Creator<T> c) { return readTypedObject(in, c); }

    }
}
