package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Executor;

class CarrierCnl implements Cnl {

    @NonNull
    final CnlLocalRepository localRepository;

    @NonNull
    final String carrier;
    private final EventBus eventBus;
    @NonNull
    private final Executor callbackExecutor;
    @NonNull
    private final Executor bgExecutor;

    public CarrierCnl(@NonNull I0.n_2 context, @NonNull KeyValueStorage storage, @NonNull String carrier, @NonNull EventBus eventBus, @NonNull Executor bgExecutor, @NonNull Executor callbackExecutor) {
        this.carrier = carrier;
        this.eventBus = eventBus;
        this.callbackExecutor = callbackExecutor;
        this.bgExecutor = bgExecutor;
        localRepository = new CnlLocalRepository(context, storage);
    }

    @Override
    public void clear(@NonNull CompletableCallback callback) {
        // Storage work runs on bgExecutor and the callback on callbackExecutor, so callers never
        // block and get results on their chosen thread.
        d.q.a(this::doClear, bgExecutor, null)
                .c(this::notifyAfterClear)
                .d(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    private Object doClear() throws Exception {
        localRepository.clear(carrier);
        return null;
    }

    /**
     * The task argument is ignored; the result is always true once the event is posted.
     */
    private Boolean notifyAfterClear(d.q task) throws Exception {
        return notifyUpdate();
    }

    @Override
    public void loadList(@NonNull Callback<List<CnlConfig>> callback) {
        d.q.a(this::doLoadList, bgExecutor, null)
                .d(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    private List doLoadList() throws Exception {
        return localRepository.load(carrier);
    }

    @Override
    public void updateList(@NonNull List<CnlConfig> list, @NonNull CompletableCallback callback) {
        // The list is captured by the lambda and stored as given under this carrier's key.
        d.q.a(() -> doUpdateList(list), bgExecutor, null)
                .c(this::notifyAfterUpdate)
                .d(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    private Object doUpdateList(List list) throws Exception {
        localRepository.store(carrier, list);
        return null;
    }

    private Boolean notifyAfterUpdate(d.q task) throws Exception {
        return notifyUpdate();
    }

    /**
     * One event type is used for both clear and update; subscribers cannot tell which happened.
     */
    private boolean notifyUpdate() {
        eventBus.post(new NotificationUpdateEvent());
        return true;
    }
}
