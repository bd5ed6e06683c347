/*
 * Defines the binder control surface of the VPN service together with the marshalling for both
 * ends. A client gets an IVpnControlService from Stub.asInterface, which returns the service
 * object itself within one process or a Proxy otherwise. Each Proxy method writes the interface
 * token and its arguments, makes a blocking transaction, and reads back either a thrown exception
 * or the result. On the service side, Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the implementing method and writes the no-exception mark followed by any
 * result. Nullable parcelables travel through _Parcel with a one-int presence marker, and
 * listeners and callbacks travel as binders.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Control interface of the VPN service (AFVpnService), served by IVpnControlServiceImpl.
 */
public interface IVpnControlService extends android.os.IInterface {
    /**
     * Written as the first item of every call parcel and checked by the Stub before anything else
     * is read. Both sides must hold the identical string or every user call is rejected.
     */
    public static final String DESCRIPTOR = "unified.vpn.sdk.IVpnControlService";

    /**
     * The result crosses the binder as an int, 1 for true and 0 for false, and the Proxy reads any
     * nonzero value as true.
     */
    boolean bypassSocket(ParcelFileDescriptor fileDescriptor) throws RemoteException;

    /**
     * The Bundle may be null in either direction. _Parcel writes a lone 0 for null, and the reader
     * then returns null without touching the creator.
     */
    Bundle callBundleOperation(int operation, Bundle params) throws RemoteException;

    void callVoidOperation(int operation, Bundle params) throws RemoteException;

    void crashVpn() throws RemoteException;

    ConnectionStatus getConnectionStatus() throws RemoteException;

    VpnServiceCredentials getLastStartCredentials() throws RemoteException;

    String getLogDump() throws RemoteException;

    int getScannedConnectionsCount(String fileName) throws RemoteException;

    int getSessionScannedConnectionsCount() throws RemoteException;

    long getStartVpnTimestamp() throws RemoteException;

    VpnState getState() throws RemoteException;

    TrafficStats getTrafficStats() throws RemoteException;

    /**
     * A listener is sent as its binder. A null listener becomes a null binder and reaches the
     * implementation as null, because asInterface maps null to null.
     */
    void listenMessages(IRemoteServerMessageListener messageListener) throws RemoteException;

    void listenTraffic(IRemoteTrafficListener trafficListener) throws RemoteException;

    void listenVpnCallback(IRemoteVpnDataCallback vpnCallback) throws RemoteException;

    void listenVpnState(IRemoteVpnStateListener stateListener) throws RemoteException;

    void performReconnection() throws RemoteException;

    void performStartVpnAlwaysOn() throws RemoteException;

    void removeMessageListener(IRemoteServerMessageListener messageListener) throws RemoteException;

    void removeTrafficListener(IRemoteTrafficListener trafficListener) throws RemoteException;

    void removeVpnCallback(IRemoteVpnDataCallback vpnCallback) throws RemoteException;

    void removeVpnStateListener(IRemoteVpnStateListener stateListener) throws RemoteException;

    void requestVpnPermission(IRemoteCompletableCallback callback) throws RemoteException;

    void resetScannedConnectionsCount() throws RemoteException;

    /**
     * restart and start share one wire layout, built by Proxy.startArgs: location, reason, app
     * policy, extra bundle, then the callback binder.
     */
    void restart(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException;

    void start(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException;

    void startPerformanceTest(String ip, String config) throws RemoteException;

    void abortPerformanceTest() throws RemoteException;

    void stop(String reason, IRemoteCompletableCallback callback) throws RemoteException;

    void update(NotificationData notificationData) throws RemoteException;

    /**
     * Uses the start layout without the app policy, so the Stub reads four items here instead of
     * five.
     */
    void updateConfig(String virtualLocation, String reason, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException;

    /**
     * Service-side base class. The constructor registers this object under DESCRIPTOR, which is
     * what lets asInterface find it through queryLocalInterface and skip parceling inside one
     * process.
     */
    public abstract static class Stub extends android.os.Binder implements IVpnControlService {
        public Stub() {
            attachInterface(this, IVpnControlService.DESCRIPTOR);
        }

        /**
         * Each call on a remote binder builds a new Proxy, so two calls with the same binder give
         * two distinct wrapper objects.
         */
        public static IVpnControlService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iin = binder.queryLocalInterface(IVpnControlService.DESCRIPTOR);
            if (iin instanceof IVpnControlService) {
                return (IVpnControlService) iin;
            }
            return new Proxy(binder);
        }

        /**
         * Runs in the service process for each incoming transaction. Returning true tells the
         * binder framework the code was handled.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface consumes the token and throws SecurityException on a mismatch. It
            // must run before the first argument read, because the token sits ahead of the
            // arguments.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(IVpnControlService.DESCRIPTOR);
            // This system code is the query behind IBinder.getInterfaceDescriptor. It is answered
            // with the descriptor and dispatches nothing.
            if (code == IBinder.INTERFACE_TRANSACTION) { reply.writeString(IVpnControlService.DESCRIPTOR); return true; }
            // Arguments are read in order (Java evaluates them left to right). Calls with a result
            // write it after the no-exception mark and return; the others break to write the mark.
            switch (code) {
                case Stub.TRANSACTION_bypassSocket: {
                    // readTypedValue returns null when the sender wrote a 0 marker, so
                    // bypassSocket can receive a null descriptor.
                    boolean result = bypassSocket(_Parcel.readTypedValue(data, ParcelFileDescriptor.CREATOR));
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0, and the Proxy turns it back with 0 !=
                    // readInt().
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case Stub.TRANSACTION_callBundleOperation: {
                    // The operation int is read before the Bundle because the Proxy writes it
                    // first. For example, operation 3 with a null bundle arrives as token, 3, 0.
                    Bundle result = callBundleOperation(data.readInt(), _Parcel.readTypedValue(data, Bundle.CREATOR));
                    reply.writeNoException();
                    // A null result Bundle goes out as a single 0, and the Proxy then returns
                    // null.
                    _Parcel.writeTypedValue(reply, result);
                    return true;
                }
                case Stub.TRANSACTION_callVoidOperation:
                    callVoidOperation(data.readInt(), _Parcel.readTypedValue(data, Bundle.CREATOR));
                    break;
                case Stub.TRANSACTION_crashVpn:
                    crashVpn();
                    break;
                case Stub.TRANSACTION_getConnectionStatus: {
                    ConnectionStatus result = getConnectionStatus();
                    reply.writeNoException();
                    _Parcel.writeTypedValue(reply, result);
                    return true;
                }
                case Stub.TRANSACTION_getLastStartCredentials: {
                    VpnServiceCredentials result = getLastStartCredentials();
                    reply.writeNoException();
                    _Parcel.writeTypedValue(reply, result);
                    return true;
                }
                case Stub.TRANSACTION_getLogDump: {
                    String result = getLogDump();
                    reply.writeNoException();
                    // A null log string is written as a null string, and Parcel.readString on the
                    // Proxy side gives null back.
                    reply.writeString(result);
                    return true;
                }
                case Stub.TRANSACTION_getScannedConnectionsCount: {
                    int result = getScannedConnectionsCount(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case Stub.TRANSACTION_getSessionScannedConnectionsCount: {
                    int result = getSessionScannedConnectionsCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case Stub.TRANSACTION_getStartVpnTimestamp: {
                    long result = getStartVpnTimestamp();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case Stub.TRANSACTION_getState: {
                    VpnState result = getState();
                    reply.writeNoException();
                    _Parcel.writeTypedValue(reply, result);
                    return true;
                }
                case Stub.TRANSACTION_getTrafficStats: {
                    TrafficStats result = getTrafficStats();
                    reply.writeNoException();
                    _Parcel.writeTypedValue(reply, result);
                    return true;
                }
                case Stub.TRANSACTION_listenMessages:
                    // readStrongBinder yields the client's binder or null. For a remote client
                    // asInterface wraps it in a Proxy, so the service's later onServerMessage
                    // calls return to the client as one-way transactions.
                    listenMessages(IRemoteServerMessageListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_listenTraffic:
                    listenTraffic(IRemoteTrafficListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_listenVpnCallback:
                    listenVpnCallback(IRemoteVpnDataCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_listenVpnState:
                    listenVpnState(IRemoteVpnStateListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_performReconnection:
                    performReconnection();
                    break;
                case Stub.TRANSACTION_performStartVpnAlwaysOn:
                    performStartVpnAlwaysOn();
                    break;
                case Stub.TRANSACTION_removeMessageListener:
                    // The wrapper built here is a different object from the one passed to the
                    // matching listen call when the client is remote, so comparing wrappers by
                    // identity would not pair them.
                    removeMessageListener(IRemoteServerMessageListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_removeTrafficListener:
                    removeTrafficListener(IRemoteTrafficListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_removeVpnCallback:
                    removeVpnCallback(IRemoteVpnDataCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_removeVpnStateListener:
                    removeVpnStateListener(IRemoteVpnStateListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_requestVpnPermission:
                    requestVpnPermission(IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_resetScannedConnectionsCount:
                    resetScannedConnectionsCount();
                    break;
                case Stub.TRANSACTION_restart:
                    // The five items are read in the order Proxy.startArgs writes them. Changing
                    // that order on one side alone would make every later read take the wrong
                    // item.
                    restart(data.readString(), data.readString(), _Parcel.readTypedValue(data, AppPolicy.CREATOR),
                            _Parcel.readTypedValue(data, Bundle.CREATOR),
                            IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_start:
                    start(data.readString(), data.readString(), _Parcel.readTypedValue(data, AppPolicy.CREATOR),
                            _Parcel.readTypedValue(data, Bundle.CREATOR),
                            IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_startPerformanceTest:
                    startPerformanceTest(data.readString(), data.readString());
                    break;
                case Stub.TRANSACTION_abortPerformanceTest:
                    abortPerformanceTest();
                    break;
                case Stub.TRANSACTION_stop:
                    stop(data.readString(), IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case Stub.TRANSACTION_update:
                    update(_Parcel.readTypedValue(data, NotificationData.CREATOR));
                    break;
                case Stub.TRANSACTION_updateConfig:
                    // The app policy is absent from this layout, so the Bundle is read directly
                    // after the two strings.
                    updateConfig(data.readString(), data.readString(), _Parcel.readTypedValue(data, Bundle.CREATOR),
                            IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                // Codes outside this table go to Binder.onTransact, which handles the framework's
                // own codes and returns false for unknown ones.
                default: return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        @Override public IBinder asBinder() { return this; }

        /**
         * Codes are positional from FIRST_CALL_TRANSACTION, which is 1, so getState at +10 is code
         * 11. Both sides must share this table, and inserting a method in the middle renumbers
         * every code after it.
         */
        static final int TRANSACTION_bypassSocket = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_callBundleOperation = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_callVoidOperation = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_crashVpn = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getConnectionStatus = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getLastStartCredentials = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLogDump = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getScannedConnectionsCount = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getSessionScannedConnectionsCount = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getStartVpnTimestamp = android.os.IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getState = android.os.IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getTrafficStats = android.os.IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_listenMessages = android.os.IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_listenTraffic = android.os.IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_listenVpnCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_listenVpnState = android.os.IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_performReconnection = android.os.IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_performStartVpnAlwaysOn = android.os.IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_removeMessageListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_removeTrafficListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_removeVpnCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_removeVpnStateListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_requestVpnPermission = android.os.IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_resetScannedConnectionsCount = android.os.IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_restart = android.os.IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_start = android.os.IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_startPerformanceTest = android.os.IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_abortPerformanceTest = android.os.IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_stop = android.os.IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_update = android.os.IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_updateConfig = android.os.IBinder.FIRST_CALL_TRANSACTION + 30;

        /**
         * Client side of the interface. Each method supplies an Args writer and, when it returns
         * something, a Result reader, and hands them to call for one full synchronous round trip
         * over mRemote.
         */
        public static class Proxy implements IVpnControlService {
            /**
             * Writes nothing, so the parcel carries only the interface token.
             */
            private static final Args NO_ARGS = data -> { };

            private final IBinder mRemote;
            public Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }

            /** Writes a call's arguments after the interface token. */
            private interface Args { void write(Parcel data); }

            /** Reads a call's result from the reply. */
            private interface Result<T> { T read(Parcel reply); }

            /** One transaction: the arguments, the call, the remote exception if any, the result. */
            private <T> T call(int code, Args args, Result<T> result) throws RemoteException {
                // Both parcels come from the framework pool and are returned to it in the finally
                // block, even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    args.write(data);
                    // Flags 0 make the call synchronous: the calling thread blocks until the
                    // service's onTransact has returned and the reply is filled.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply. On the no-exception
                    // mark it only moves past it, so result reading starts at the first result
                    // item.
                    reply.readException();
                    // For void calls the Result returns null without touching the parcel, so
                    // nothing more is read.
                    return result.read(reply);
                } finally { reply.recycle(); data.recycle(); }
            }

            /**
             * Void calls still wait for the reply and still surface a remote exception; only the
             * result read is skipped.
             */
            private void call(int code, Args args) throws RemoteException {
                call(code, args, reply -> null);
            }

            /**
             * Lets a null listener be sent as a null binder, which the Stub turns back into null
             * through asInterface.
             */
            private static IBinder binder(IInterface listener) {
                return listener != null ? listener.asBinder() : null;
            }

            @Override public boolean bypassSocket(ParcelFileDescriptor fileDescriptor) throws RemoteException {
                // Any nonzero int counts as true, and the Stub writes 1 or 0.
                return call(Stub.TRANSACTION_bypassSocket, data -> _Parcel.writeTypedValue(data, fileDescriptor), reply -> 0 != reply.readInt());
            }

            @Override public Bundle callBundleOperation(int operation, Bundle params) throws RemoteException {
                return call(Stub.TRANSACTION_callBundleOperation, data -> {
                    data.writeInt(operation);
                    _Parcel.writeTypedValue(data, params);
                }, reply -> _Parcel.readTypedValue(reply, Bundle.CREATOR));
            }

            @Override public void callVoidOperation(int operation, Bundle params) throws RemoteException {
                call(Stub.TRANSACTION_callVoidOperation, data -> {
                    data.writeInt(operation);
                    _Parcel.writeTypedValue(data, params);
                });
            }

            @Override public void crashVpn() throws RemoteException {
                call(Stub.TRANSACTION_crashVpn, NO_ARGS);
            }

            @Override public ConnectionStatus getConnectionStatus() throws RemoteException {
                return call(Stub.TRANSACTION_getConnectionStatus, NO_ARGS, reply -> _Parcel.readTypedValue(reply, ConnectionStatus.CREATOR));
            }

            @Override public VpnServiceCredentials getLastStartCredentials() throws RemoteException {
                return call(Stub.TRANSACTION_getLastStartCredentials, NO_ARGS, reply -> _Parcel.readTypedValue(reply, VpnServiceCredentials.CREATOR));
            }

            @Override public String getLogDump() throws RemoteException {
                return call(Stub.TRANSACTION_getLogDump, NO_ARGS, Parcel::readString);
            }

            @Override public int getScannedConnectionsCount(String fileName) throws RemoteException {
                return call(Stub.TRANSACTION_getScannedConnectionsCount, data -> data.writeString(fileName), Parcel::readInt);
            }

            @Override public int getSessionScannedConnectionsCount() throws RemoteException {
                return call(Stub.TRANSACTION_getSessionScannedConnectionsCount, NO_ARGS, Parcel::readInt);
            }

            @Override public long getStartVpnTimestamp() throws RemoteException {
                return call(Stub.TRANSACTION_getStartVpnTimestamp, NO_ARGS, Parcel::readLong);
            }

            @Override public VpnState getState() throws RemoteException {
                return call(Stub.TRANSACTION_getState, NO_ARGS, reply -> _Parcel.readTypedValue(reply, VpnState.CREATOR));
            }

            @Override public TrafficStats getTrafficStats() throws RemoteException {
                return call(Stub.TRANSACTION_getTrafficStats, NO_ARGS, reply -> _Parcel.readTypedValue(reply, TrafficStats.CREATOR));
            }

            @Override public void listenMessages(IRemoteServerMessageListener messageListener) throws RemoteException {
                // The listener's own binder goes over the wire, so the service can call back into
                // this process for as long as it holds that binder.
                call(Stub.TRANSACTION_listenMessages, data -> data.writeStrongBinder(binder(messageListener)));
            }

            @Override public void listenTraffic(IRemoteTrafficListener trafficListener) throws RemoteException {
                call(Stub.TRANSACTION_listenTraffic, data -> data.writeStrongBinder(binder(trafficListener)));
            }

            @Override public void listenVpnCallback(IRemoteVpnDataCallback vpnCallback) throws RemoteException {
                call(Stub.TRANSACTION_listenVpnCallback, data -> data.writeStrongBinder(binder(vpnCallback)));
            }

            @Override public void listenVpnState(IRemoteVpnStateListener stateListener) throws RemoteException {
                call(Stub.TRANSACTION_listenVpnState, data -> data.writeStrongBinder(binder(stateListener)));
            }

            @Override public void performReconnection() throws RemoteException {
                call(Stub.TRANSACTION_performReconnection, NO_ARGS);
            }

            @Override public void performStartVpnAlwaysOn() throws RemoteException {
                call(Stub.TRANSACTION_performStartVpnAlwaysOn, NO_ARGS);
            }

            @Override public void removeMessageListener(IRemoteServerMessageListener messageListener) throws RemoteException {
                call(Stub.TRANSACTION_removeMessageListener, data -> data.writeStrongBinder(binder(messageListener)));
            }

            @Override public void removeTrafficListener(IRemoteTrafficListener trafficListener) throws RemoteException {
                call(Stub.TRANSACTION_removeTrafficListener, data -> data.writeStrongBinder(binder(trafficListener)));
            }

            @Override public void removeVpnCallback(IRemoteVpnDataCallback vpnCallback) throws RemoteException {
                call(Stub.TRANSACTION_removeVpnCallback, data -> data.writeStrongBinder(binder(vpnCallback)));
            }

            @Override public void removeVpnStateListener(IRemoteVpnStateListener stateListener) throws RemoteException {
                call(Stub.TRANSACTION_removeVpnStateListener, data -> data.writeStrongBinder(binder(stateListener)));
            }

            @Override public void requestVpnPermission(IRemoteCompletableCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_requestVpnPermission, data -> data.writeStrongBinder(binder(callback)));
            }

            @Override public void resetScannedConnectionsCount() throws RemoteException {
                call(Stub.TRANSACTION_resetScannedConnectionsCount, NO_ARGS);
            }

            @Override public void restart(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException {
                // restart and start send the identical layout from startArgs and differ only in
                // transaction code.
                call(Stub.TRANSACTION_restart, startArgs(virtualLocation, reason, appPolicy, extra, callback));
            }

            @Override public void start(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_start, startArgs(virtualLocation, reason, appPolicy, extra, callback));
            }

            /**
             * The returned lambda captures the arguments now and writes them only when call runs
             * it. The order here is the order the Stub reads for both start and restart.
             */
            private static Args startArgs(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) {
                return data -> {
                    data.writeString(virtualLocation);
                    data.writeString(reason);
                    _Parcel.writeTypedValue(data, appPolicy);
                    _Parcel.writeTypedValue(data, extra);
                    // The callback travels as a binder so the service can report completion back
                    // to this caller. A null callback gives a null binder.
                    data.writeStrongBinder(binder(callback));
                };
            }

            @Override public void startPerformanceTest(String ip, String config) throws RemoteException {
                call(Stub.TRANSACTION_startPerformanceTest, data -> {
                    data.writeString(ip);
                    data.writeString(config);
                });
            }

            @Override public void abortPerformanceTest() throws RemoteException {
                call(Stub.TRANSACTION_abortPerformanceTest, NO_ARGS);
            }

            @Override public void stop(String reason, IRemoteCompletableCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_stop, data -> {
                    data.writeString(reason);
                    data.writeStrongBinder(binder(callback));
                });
            }

            @Override public void update(NotificationData notificationData) throws RemoteException {
                call(Stub.TRANSACTION_update, data -> _Parcel.writeTypedValue(data, notificationData));
            }

            @Override public void updateConfig(String virtualLocation, String reason, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException {
                // Same order as startArgs minus the app policy, matching the four reads in the
                // Stub's updateConfig case.
                call(Stub.TRANSACTION_updateConfig, data -> {
                    data.writeString(virtualLocation);
                    data.writeString(reason);
                    _Parcel.writeTypedValue(data, extra);
                    data.writeStrongBinder(binder(callback));
                });
            }
        }
    }

    /**
     * Writes and reads nullable Parcelables with a leading int marker: 1 followed by the object's
     * own fields, or 0 alone for null. For example, a null Bundle adds one int, while a present
     * one adds 1 and then its contents.
     */
    static class _Parcel {
        public static void writeTypedValue(Parcel parcel, android.os.Parcelable p) { if (p != null) { parcel.writeInt(1); p.writeToParcel(parcel, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE); } else { parcel.writeInt(0); } }

        /**
         * Any nonzero marker counts as present. The creator then reads the object's fields
         * directly after the marker, so a writer and reader must always be used as a pair.
         */
        public static <T> T readTypedValue(Parcel in, android.os.Parcelable.Creator<T> c) { return (0 != in.readInt()) ? c.createFromParcel(in) : null; }
    }
}
