/*
 * Stores, loads and clears the CnlConfig list kept for one carrier in local key-value storage.
 * Each storage step runs on the background executor, and its outcome reaches the caller's callback
 * on the callback executor. After a clear or an update, the chain posts a NotificationUpdateEvent
 * on the event bus before the callback runs; loading posts nothing.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import bolts.Task;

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

    public CarrierCnl(@NonNull Gson gson, @NonNull KeyValueStorage storage, @NonNull String carrier, @NonNull EventBus eventBus, @NonNull Executor bgExecutor, @NonNull Executor callbackExecutor) {
        this.carrier = carrier;
        this.eventBus = eventBus;
        this.callbackExecutor = callbackExecutor;
        this.bgExecutor = bgExecutor;
        // The repository is built here from the given Gson and storage, and every call to it
        // passes the carrier string as the key.
        localRepository = new CnlLocalRepository(gson, storage);
    }

    @Override
    public void clear(@NonNull CompletableCallback callback) {
        // The middle continueWith has no executor, so the notification runs on the thread that
        // finished the clear, and the event is posted before the callback is queued.
        Task.call(this::doClear, bgExecutor, null)
                .continueWith(this::notifyAfterClear)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    private Object doClear() throws Exception {
        localRepository.clear(carrier);
        return null;
    }

    private Boolean notifyAfterClear(Task task) throws Exception {
        return notifyUpdate();
    }

    @Override
    public void loadList(@NonNull Callback<List<CnlConfig>> callback) {
        Task.call(this::doLoadList, bgExecutor, null)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    private List doLoadList() throws Exception {
        return localRepository.load(carrier);
    }

    @Override
    public void updateList(@NonNull List<CnlConfig> list, @NonNull CompletableCallback callback) {
        // The lambda captures the list and writes it on the background executor; the callback then
        // receives the notification step's result rather than the store's.
        Task.call(() -> doUpdateList(list), bgExecutor, null)
                .continueWith(this::notifyAfterUpdate)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    private Object doUpdateList(List list) throws Exception {
        localRepository.store(carrier, list);
        return null;
    }

    private Boolean notifyAfterUpdate(Task task) throws Exception {
        return notifyUpdate();
    }

    private boolean notifyUpdate() {
        eventBus.post(new NotificationUpdateEvent());
        return true;
    }
}
