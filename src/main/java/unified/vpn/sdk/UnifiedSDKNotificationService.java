/*
 * Keeps the VPN status notification in step with bus events. State events update the current state
 * and trigger a rebuild, traffic events record byte totals once more than a second has passed, and
 * notification-update events rebuild with the current state. A rebuild loads
 * SdkNotificationConfig, lets NotificationDelegate build a Notification from state, totals and
 * speeds, and sends it to the daemon with MESSAGE_NOTIFICATION. While CONNECTED, a timer repeats
 * the rebuild every two seconds. Shared counters and state are read and written under the instance
 * lock.
 */
package unified.vpn.sdk;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class UnifiedSDKNotificationService implements BusListener {

    public static final int NOTIFICATION_ID_STATE = 3333;
    public static final long NOTIFICATION_UPDATE_SECONDS = 1;
    public static final long TRAFFIC_UPDATE_SECONDS = 2;

    /**
     * Fixed-rate speed timer; non-null from the first CONNECTED state until the next time the
     * state leaves IDLE.
     */
    @Nullable
    ScheduledFuture<?> timerFuture;

    /**
     * Milliseconds between the last two accepted traffic samples, and the elapsedRealtime of the
     * latest one.
     */
    long trafficTimeDiff;
    long trafficTimeLast;

    /**
     * Byte growth between the last two accepted samples; these are the speed numerators.
     */
    long trafficRxDiff;
    long trafficTxDiff;

    /**
     * Latest totals reported by VpnTrafficEvent, shown in the notification.
     */
    long trafficTx;
    long trafficRx;

    long trafficTxLast;
    long trafficRxLast;

    @NonNull
    private final Logger logger = Logger.create("NotificationManager");

    @NonNull
    private final Context context;
    @NonNull
    private final UnifiedSdkConfigSource configSource;
    @NonNull
    private final NotificationDelegate notificationDelegate;
    @NonNull
    private final RemoteDaemonService daemonService;

    @NonNull
    private VpnState currentState = VpnState.IDLE;

    private final ScheduledExecutorService scheduledExecutorService;

    private NotificationDelegate fallbackDelegate;

    public UnifiedSDKNotificationService(
            @NonNull Context context,
            @NonNull EventBus bus,
            @NonNull UnifiedSdkConfigSource configSource,
            @NonNull NotificationDelegate notificationDelegate,
            @NonNull NotificationDelegate fallbackDelegate,
            @NonNull RemoteDaemonService daemonService,
            @NonNull ScheduledExecutorService scheduledExecutorService) {
        this.context = context;
        this.configSource = configSource;
        this.notificationDelegate = notificationDelegate;
        this.fallbackDelegate = fallbackDelegate;
        this.daemonService = daemonService;
        this.scheduledExecutorService = scheduledExecutorService;
        bus.register(this);
    }

    /**
     * Holds the lock for the whole rebuild, including the wait on the config task, so bus events
     * and the timer's rebuilds run one at a time.
     */
    private synchronized void manageNotification(@NonNull VpnState vpnState) throws InterruptedException {
        Task<SdkNotificationConfig> configTask = readConfig();
        // Blocks until the notification config has been loaded.
        configTask.waitForCompletion();
        Notification notification = prepareNotification(configTask.getResult(), vpnState);
        logger.verbose("sendMessageToDaemon %s", notification);

        Bundle messageData = new Bundle();
        messageData.putParcelable("arg:notification", notification);
        daemonService.sendMessageToDaemon(DaemonsService.MESSAGE_NOTIFICATION, messageData, new DaemonCallback.Stub() {
            @Override
            public void onComplete(@NonNull Bundle result) throws RemoteException {
            }
        });
    }

    @NonNull
    private VpnState mapState(@NonNull VpnState vpnState) {

        // The three connecting steps are shown as a single CONNECTING_VPN state.
        if (vpnState == VpnState.CONNECTING_PERMISSIONS ||
                vpnState == VpnState.CONNECTING_CREDENTIALS ||
                vpnState == VpnState.CONNECTING_VPN) {

            return VpnState.CONNECTING_VPN;

        }

        return vpnState;
    }

    @Nullable
    private Notification prepareNotification(
            @Nullable SdkNotificationConfig notificationConfig,
            @NonNull VpnState vpnState) {
        Notification notification = null;
        synchronized (this) {
            logger.verbose("manageNotification: state %s", vpnState.toString());
            vpnState = mapState(vpnState);

            // Speed is bytes per whole second: rxDiff 3000 over 2500 ms gives 3000 / 2 = 1500.
            // Before the first sample trafficTimeDiff is 0, and max(1, …) keeps the divisor at 1.
            long rxSpeed = Math.abs(trafficRxDiff / Math.max(1, TimeUnit.MILLISECONDS.toSeconds(trafficTimeDiff)));
            long txSpeed = Math.abs(trafficTxDiff / Math.max(1, TimeUnit.MILLISECONDS.toSeconds(trafficTimeDiff)));
            // The config may be null when the load task gave no result; it is passed to the
            // delegate as is.
            notification = notificationDelegate.create(this.context, notificationConfig, vpnState, this.trafficRx, this.trafficTx, rxSpeed, txSpeed, fallbackDelegate);

        }
        return notification;
    }

    @NonNull
    private Task<SdkNotificationConfig> readConfig() {
        return configSource.loadNotification();
    }

    /**
     * Any Throwable, including an interrupt while waiting for the config, is logged and dropped so
     * the bus delivery does not fail.
     */
    @Override
    public void onReceiveEvent(@NonNull Object event) {
        try {
            if (event instanceof NotificationUpdateEvent) {
                manageNotification(currentState);
            }
            if (event instanceof VpnStateEvent) {
                VpnState vpnState = ((VpnStateEvent) event).getVpnState();
                logger.verbose("VpnState event %s", vpnState);
                synchronized (this) {
                    // A DISCONNECTING event while already IDLE is ignored: no state change and no
                    // notification.
                    if (currentState == VpnState.IDLE && vpnState == VpnState.DISCONNECTING) {
                        return;
                    } else {
                        // Reset keys on the previous state: leaving IDLE clears counters, makes now
                        // the last sample of a new session and stops any old timer.
                        if (currentState == VpnState.IDLE) {
                            trafficRxDiff = trafficTxDiff = trafficTx = trafficRx = trafficTxLast = trafficRxLast = 0;
                            trafficTimeLast = SystemClock.elapsedRealtime();
                            if (timerFuture != null) {
                                timerFuture.cancel(true);
                                timerFuture = null;
                            }
                        }
                        // The timer starts when the new state is CONNECTED.
                        if (vpnState == VpnState.CONNECTED && timerFuture == null) {
                            // The initial delay is 0, so the first timed rebuild comes at once,
                            // then every TRAFFIC_UPDATE_SECONDS.
                            timerFuture = scheduledExecutorService.scheduleAtFixedRate(new TrafficSpeedRunnable(), 0, TRAFFIC_UPDATE_SECONDS, TimeUnit.SECONDS);
                        }
                        this.currentState = vpnState;
                    }
                }
                manageNotification(vpnState);
            }
            if (event instanceof VpnTrafficEvent) {
                VpnTrafficEvent trafficEvent = (VpnTrafficEvent) event;

                synchronized (this) {
                    long now = SystemClock.elapsedRealtime();
                    long timeDiff = now - trafficTimeLast;
                    // Samples less than NOTIFICATION_UPDATE_SECONDS after the previous one are
                    // dropped, so speeds cover at least a second. For example, a last sample at
                    // 10000 ms with rx 5000 and an event at 12500 ms with rx 8000 give rxDiff 3000
                    // and timeDiff 2500.
                    if (timeDiff > TimeUnit.SECONDS.toMillis(NOTIFICATION_UPDATE_SECONDS)) {
                        trafficRx = trafficEvent.getRx();
                        trafficTx = trafficEvent.getTx();
                        trafficRxDiff = trafficRx - trafficRxLast;
                        trafficTxDiff = trafficTx - trafficTxLast;
                        trafficTimeLast = now;
                        trafficTimeDiff = timeDiff;
                        trafficRxLast = trafficRx;
                        trafficTxLast = trafficTx;
                        logger.verbose("Traffic update diff rx: %d tx: %d for %d", trafficRxDiff,
                                trafficTxDiff, trafficTimeDiff);
                    }
                }

            }
        } catch (Throwable t) {
            logger.error(t);
        }
    }

    /**
     * Timer task that takes the service lock and rebuilds only while the state is still CONNECTED,
     * so after a disconnect it keeps firing but does nothing.
     */
    public class TrafficSpeedRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (UnifiedSDKNotificationService.this) {
                if (currentState == VpnState.CONNECTED) {
                    try {
                        manageNotification(currentState);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                }
            }
        }
    }
}
