/*
 * Sends every tracked event straight to the UCR tracker. The event also goes to an
 * SdkTrackerDelegate, but only after an asynchronous check that analytics is enabled. The delegate
 * is built from the config source's internal tracker delegate at construction and rebuilt on each
 * ConfigUpdatedEvent from the event bus. Both the rebuild and the forwarding run on the given
 * executor.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;

/**
 * The SDK's tracker delegate: each event goes to the UCR tracker, and to the configured
 * {@link SdkTrackerDelegate} when analytics is enabled.
 */
class Telemetry implements Tracker.TrackerDelegate, BusListener {
    @NonNull
    private static final Logger LOGGER = Logger.create("Telemetry");

    @NonNull
    private final UnifiedSdkConfigSource configSource;
    @NonNull
    private final UcrTracker ucrTracker;
    @NonNull
    private final TelemetryDelegateFactory delegateFactory;
    @NonNull
    private final Executor executor;
    /**
     * Volatile because configure's continuation writes it and track's continuation reads it. It is
     * null until the first configure completes, and events tracked before then reach only UCR.
     */
    @Nullable
    private volatile SdkTrackerDelegate delegate;

    Telemetry(@NonNull UnifiedSdkConfigSource configSource,
              @NonNull EventBus eventBus,
              @NonNull UcrTracker ucrTracker,
              @NonNull TelemetryDelegateFactory delegateFactory,
              @NonNull Executor executor) {
        this.configSource = configSource;
        this.ucrTracker = ucrTracker;
        this.delegateFactory = delegateFactory;
        this.executor = executor;
        eventBus.register(this);
        configure();
    }

    private void configure() {
        configSource.internalTrackerDelegate().continueWith(task -> {
            delegate = delegateFactory.createDelegate(task.getResult());
            return null;
        }, executor);
    }

    @Override
    public void track(@NonNull String eventName, @NonNull Bundle params) {
        ucrTracker.track(eventName, params, bundle -> LOGGER.verbose("Tracked %s", eventName));
        configSource.isAnalyticsEnabled().continueWith(task -> {
            // The volatile field is read once, so the null check and the call use the same
            // delegate even if configure replaces it in between.
            SdkTrackerDelegate trackerDelegate = delegate;
            // Boolean.TRUE.equals treats a null result as analytics disabled.
            if (Boolean.TRUE.equals(task.getResult()) && trackerDelegate != null) {
                trackerDelegate.track(eventName, params);
            }
            return null;
        }, executor);
    }

    @Override
    public void onReceiveEvent(@NonNull Object event) {
        if (event instanceof ConfigUpdatedEvent) {
            configure();
        }
    }
}
