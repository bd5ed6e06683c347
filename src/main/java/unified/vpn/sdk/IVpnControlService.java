package unified.vpn.sdk;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Control interface of the VPN service (AFVpnService), served by IVpnControlServiceImpl.
 */
public interface IVpnControlService extends android.os.IInterface {
    public static final String DESCRIPTOR = "unified.vpn.sdk.IVpnControlService";

    boolean bypassSocket(ParcelFileDescriptor fileDescriptor) throws RemoteException;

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

    void restart(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException;

    void start(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException;

    void startPerformanceTest(String ip, String config) throws RemoteException;

    void abortPerformanceTest() throws RemoteException;

    void stop(String reason, IRemoteCompletableCallback callback) throws RemoteException;

    void update(NotificationData notificationData) throws RemoteException;

    void updateConfig(String virtualLocation, String reason, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IVpnControlService {
        public Stub() {
            attachInterface(this, IVpnControlService.DESCRIPTOR);
        }

        public static IVpnControlService asInterface(android.os.IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface(IVpnControlService.DESCRIPTOR);
            if (iin != null && iin instanceof IVpnControlService) {
                return (IVpnControlService) iin;
            }
            return new Proxy(binder);
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(IVpnControlService.DESCRIPTOR);
            if (code == android.os.IBinder.INTERFACE_TRANSACTION) { reply.writeString(IVpnControlService.DESCRIPTOR); return true; }
            switch (code) {
                case Stub.TRANSACTION_bypassSocket: {
                    ParcelFileDescriptor arg0 = _Parcel.readTypedValue(data, ParcelFileDescriptor.CREATOR);
                    boolean result = bypassSocket(arg0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case Stub.TRANSACTION_callBundleOperation: {
                    int arg0 = data.readInt();
                    Bundle arg1 = _Parcel.readTypedValue(data, Bundle.CREATOR);
                    Bundle result = callBundleOperation(arg0, arg1);
                    reply.writeNoException();
                    _Parcel.writeTypedValue(reply, result);
                    return true;
                }
                case Stub.TRANSACTION_callVoidOperation: {
                    int arg0 = data.readInt();
                    Bundle arg1 = _Parcel.readTypedValue(data, Bundle.CREATOR);
                    callVoidOperation(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_crashVpn: {
                    crashVpn();
                    reply.writeNoException();
                    return true;
                }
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
                    reply.writeString(result);
                    return true;
                }
                case Stub.TRANSACTION_getScannedConnectionsCount: {
                    String arg0 = data.readString();
                    int result = getScannedConnectionsCount(arg0);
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
                case Stub.TRANSACTION_listenMessages: {
                    IRemoteServerMessageListener arg0 = IRemoteServerMessageListener.Stub.asInterface(data.readStrongBinder());
                    listenMessages(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_listenTraffic: {
                    IRemoteTrafficListener arg0 = IRemoteTrafficListener.Stub.asInterface(data.readStrongBinder());
                    listenTraffic(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_listenVpnCallback: {
                    IRemoteVpnDataCallback arg0 = IRemoteVpnDataCallback.Stub.asInterface(data.readStrongBinder());
                    listenVpnCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_listenVpnState: {
                    IRemoteVpnStateListener arg0 = IRemoteVpnStateListener.Stub.asInterface(data.readStrongBinder());
                    listenVpnState(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_performReconnection: {
                    performReconnection();
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_performStartVpnAlwaysOn: {
                    performStartVpnAlwaysOn();
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_removeMessageListener: {
                    IRemoteServerMessageListener arg0 = IRemoteServerMessageListener.Stub.asInterface(data.readStrongBinder());
                    removeMessageListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_removeTrafficListener: {
                    IRemoteTrafficListener arg0 = IRemoteTrafficListener.Stub.asInterface(data.readStrongBinder());
                    removeTrafficListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_removeVpnCallback: {
                    IRemoteVpnDataCallback arg0 = IRemoteVpnDataCallback.Stub.asInterface(data.readStrongBinder());
                    removeVpnCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_removeVpnStateListener: {
                    IRemoteVpnStateListener arg0 = IRemoteVpnStateListener.Stub.asInterface(data.readStrongBinder());
                    removeVpnStateListener(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_requestVpnPermission: {
                    IRemoteCompletableCallback arg0 = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    requestVpnPermission(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_resetScannedConnectionsCount: {
                    resetScannedConnectionsCount();
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_restart: {
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    AppPolicy arg2 = _Parcel.readTypedValue(data, AppPolicy.CREATOR);
                    Bundle arg3 = _Parcel.readTypedValue(data, Bundle.CREATOR);
                    IRemoteCompletableCallback arg4 = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    restart(arg0, arg1, arg2, arg3, arg4);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_start: {
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    AppPolicy arg2 = _Parcel.readTypedValue(data, AppPolicy.CREATOR);
                    Bundle arg3 = _Parcel.readTypedValue(data, Bundle.CREATOR);
                    IRemoteCompletableCallback arg4 = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    start(arg0, arg1, arg2, arg3, arg4);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_startPerformanceTest: {
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    startPerformanceTest(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_abortPerformanceTest: {
                    abortPerformanceTest();
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_stop: {
                    String arg0 = data.readString();
                    IRemoteCompletableCallback arg1 = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    stop(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_update: {
                    NotificationData arg0 = _Parcel.readTypedValue(data, NotificationData.CREATOR);
                    update(arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_updateConfig: {
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    Bundle arg2 = _Parcel.readTypedValue(data, Bundle.CREATOR);
                    IRemoteCompletableCallback arg3 = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    updateConfig(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    return true;
                }
                default: return super.onTransact(code, data, reply, flags);
            }
        }

        @Override public android.os.IBinder asBinder() { return this; }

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

        public static class Proxy implements IVpnControlService {
            private android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return IVpnControlService.DESCRIPTOR; }

            @Override public boolean bypassSocket(ParcelFileDescriptor fileDescriptor) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    _Parcel.writeTypedValue(data, fileDescriptor);
                    mRemote.transact(Stub.TRANSACTION_bypassSocket, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public Bundle callBundleOperation(int operation, Bundle params) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeInt(operation);
                    _Parcel.writeTypedValue(data, params);
                    mRemote.transact(Stub.TRANSACTION_callBundleOperation, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedValue(reply, Bundle.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void callVoidOperation(int operation, Bundle params) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeInt(operation);
                    _Parcel.writeTypedValue(data, params);
                    mRemote.transact(Stub.TRANSACTION_callVoidOperation, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void crashVpn() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_crashVpn, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public ConnectionStatus getConnectionStatus() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConnectionStatus, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedValue(reply, ConnectionStatus.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public VpnServiceCredentials getLastStartCredentials() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastStartCredentials, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedValue(reply, VpnServiceCredentials.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public String getLogDump() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLogDump, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public int getScannedConnectionsCount(String fileName) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeString(fileName);
                    mRemote.transact(Stub.TRANSACTION_getScannedConnectionsCount, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public int getSessionScannedConnectionsCount() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSessionScannedConnectionsCount, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public long getStartVpnTimestamp() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStartVpnTimestamp, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public VpnState getState() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedValue(reply, VpnState.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public TrafficStats getTrafficStats() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTrafficStats, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedValue(reply, TrafficStats.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void listenMessages(IRemoteServerMessageListener messageListener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(messageListener != null ? messageListener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_listenMessages, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void listenTraffic(IRemoteTrafficListener trafficListener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(trafficListener != null ? trafficListener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_listenTraffic, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void listenVpnCallback(IRemoteVpnDataCallback vpnCallback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(vpnCallback != null ? vpnCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_listenVpnCallback, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void listenVpnState(IRemoteVpnStateListener stateListener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(stateListener != null ? stateListener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_listenVpnState, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void performReconnection() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_performReconnection, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void performStartVpnAlwaysOn() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_performStartVpnAlwaysOn, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void removeMessageListener(IRemoteServerMessageListener messageListener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(messageListener != null ? messageListener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeMessageListener, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void removeTrafficListener(IRemoteTrafficListener trafficListener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(trafficListener != null ? trafficListener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeTrafficListener, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void removeVpnCallback(IRemoteVpnDataCallback vpnCallback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(vpnCallback != null ? vpnCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeVpnCallback, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void removeVpnStateListener(IRemoteVpnStateListener stateListener) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(stateListener != null ? stateListener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeVpnStateListener, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void requestVpnPermission(IRemoteCompletableCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_requestVpnPermission, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void resetScannedConnectionsCount() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetScannedConnectionsCount, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void restart(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeString(virtualLocation);
                    data.writeString(reason);
                    _Parcel.writeTypedValue(data, appPolicy);
                    _Parcel.writeTypedValue(data, extra);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_restart, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void start(String virtualLocation, String reason, AppPolicy appPolicy, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeString(virtualLocation);
                    data.writeString(reason);
                    _Parcel.writeTypedValue(data, appPolicy);
                    _Parcel.writeTypedValue(data, extra);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void startPerformanceTest(String ip, String config) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeString(ip);
                    data.writeString(config);
                    mRemote.transact(Stub.TRANSACTION_startPerformanceTest, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void abortPerformanceTest() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_abortPerformanceTest, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void stop(String reason, IRemoteCompletableCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeString(reason);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void update(NotificationData notificationData) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    _Parcel.writeTypedValue(data, notificationData);
                    mRemote.transact(Stub.TRANSACTION_update, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void updateConfig(String virtualLocation, String reason, Bundle extra, IRemoteCompletableCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVpnControlService.DESCRIPTOR);
                    data.writeString(virtualLocation);
                    data.writeString(reason);
                    _Parcel.writeTypedValue(data, extra);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_updateConfig, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

        }
    }

    static class _Parcel {
        public static void writeTypedValue(android.os.Parcel parcel, android.os.Parcelable p) { if (p != null) { parcel.writeInt(1); p.writeToParcel(parcel, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE); } else { parcel.writeInt(0); } }

        public static <T> T readTypedValue(android.os.Parcel in, android.os.Parcelable.Creator<T> c) { return (0 != in.readInt()) ? c.createFromParcel(in) : null; }
    }
}
