/*
 * Adapts the callback-based Backend interface onto Bolts tasks. Account, location, purchase and
 * traffic requests go to CarrierBackend, which returns a Task, while token and login-state checks
 * run AccessTokenRepository calls on a background thread. Every asynchronous result is routed
 * through BoltsExtensions.callbackContinue on callbackExecutor, so callers receive success,
 * failure, complete or error there. Overloads that omit a Bundle pass an empty one, and purchase
 * overloads without a provider pass "google".
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import bolts.Task;

import java.util.concurrent.Executor;

class BackendImpl implements Backend {

    @NonNull
    private final CarrierBackend carrierBackend;
    @NonNull
    private final AccessTokenRepository accessTokenRepository;
    /**
     * All asynchronous callbacks from this class run on this executor, not on the thread that
     * finished the task.
     */
    @NonNull
    private final Executor callbackExecutor;

    public BackendImpl(@NonNull CarrierBackend carrierBackend, @NonNull AccessTokenRepository accessTokenRepository, @NonNull Executor callbackExecutor) {
        this.carrierBackend = carrierBackend;
        this.accessTokenRepository = accessTokenRepository;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void isLoggedIn(@NonNull Callback<Boolean> callback) {
        // isValid runs on the Bolts background pool so the caller's thread is not blocked; the
        // continuation then moves delivery onto callbackExecutor.
        Task.callInBackground(accessTokenRepository::isValid)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    @Override
    public ObservableSubscription listenIsLoggedIn(@NonNull Callback<Boolean> callback) {
        // The repository's subscription is returned unchanged, so the caller stops updates by
        // disposing it; until then every emitted token triggers onLoggedInChanged.
        return accessTokenRepository.listen(accessToken -> onLoggedInChanged(callback, accessToken));
    }

    /**
     * The emitted token value is ignored: the callback receives a fresh isValid() result, on
     * whatever thread the repository emits, not on callbackExecutor.
     */
    private void onLoggedInChanged(Callback<Boolean> callback, @NonNull String accessToken) {
        callback.success(isLoggedIn());
    }

    @NonNull
    @Override
    public String getAccessToken() {
        // Synchronous: the repository is read on the calling thread, unlike the callback overload
        // below.
        return accessTokenRepository.getAccessToken();
    }

    @Override
    public boolean isLoggedIn() {
        return accessTokenRepository.isValid();
    }

    @Override
    public void currentUser(@NonNull Bundle params,
                            @NonNull Callback<User> callback) {
        carrierBackend
                .currentUser(params)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    @Override
    public void currentUser(@NonNull Callback<User> callback) {
        // An empty Bundle means no extra request parameters; the overloads below use the same
        // rule.
        this.currentUser(new Bundle(), callback);
    }

    @Override
    public void getAccessToken(@NonNull Callback<String> callback) {
        Task.callInBackground(accessTokenRepository::getAccessToken)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    @Override
    public void locations(@NonNull ConnectionType type, @NonNull Callback<AvailableLocations> callback) {
        this.locations(type, new Bundle(), callback);
    }

    @Override
    public void login(@NonNull AuthMethod method, @NonNull Callback<User> callback) {
        // Both data and params default to empty, so all login overloads end in the four-argument
        // version.
        this.login(method, new Bundle(), new Bundle(), callback);
    }

    @Override
    public void login(@NonNull AuthMethod method, @NonNull Bundle data, @NonNull Callback<User> callback) {
        this.login(method, data, new Bundle(), callback);
    }

    @Override
    public void login(@NonNull AuthMethod method, @NonNull Bundle data, @NonNull Bundle params, @NonNull Callback<User> callback) {
        // The outcome is delivered through the Callback variant, so a faulted task reaches
        // failure() and the continuation rethrows its error.
        carrierBackend.login(method, data, params)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    @Override
    public void logout(@NonNull CompletableCallback callback) {
        this.logout(new Bundle(), callback);
    }

    @Override
    public void logout(@NonNull Bundle params, @NonNull CompletableCallback callback) {
        // The CompletableCallback variant reports a fault via error() and otherwise calls
        // complete() with no value.
        carrierBackend.logout(params)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    @Override
    public void locations(@NonNull ConnectionType type, @NonNull Bundle params, @NonNull Callback<AvailableLocations> callback) {
        carrierBackend.locations(type, params)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    @Override
    public void purchase(@NonNull String productId, @NonNull CompletableCallback callback) {
        // With no provider given, "google" is used; for example purchase("p1", cb) becomes
        // purchase("p1", "google", empty Bundle, cb).
        this.purchase(productId, "google", new Bundle(), callback);
    }

    @Override
    public void purchase(@NonNull String productId, @NonNull Bundle params, @NonNull CompletableCallback callback) {
        this.purchase(productId, "google", params, callback);
    }

    @Override
    public void purchase(@NonNull String productId, @NonNull String provider, @NonNull CompletableCallback callback) {
        this.purchase(productId, provider, new Bundle(), callback);
    }

    @Override
    public void purchase(@NonNull String productId, @NonNull String provider, @NonNull Bundle params, @NonNull CompletableCallback callback) {
        // Every purchase overload ends here, so provider and params are always set by the time the
        // carrier is called.
        carrierBackend.purchase(productId, provider, params)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    @Override
    public void remainingTraffic(@NonNull Callback<RemainingTraffic> callback) {
        this.remainingTraffic(new Bundle(), callback);
    }

    @Override
    public void remainingTraffic(@NonNull Bundle params, @NonNull Callback<RemainingTraffic> callback) {
        carrierBackend.remainingTraffic(params)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }

    /**
     * purchaseId is passed to the carrier backend as is, with no range check here.
     */
    @Override
    public void deletePurchase(int purchaseId, @NonNull CompletableCallback callback) {
        this.deletePurchase(purchaseId, new Bundle(), callback);
    }

    @Override
    public void deletePurchase(int purchaseId, @NonNull Bundle params, @NonNull CompletableCallback callback) {
        // Completion is reported through the CompletableCallback continuation on callbackExecutor,
        // like logout and purchase.
        carrierBackend.deletePurchase(purchaseId, params)
                .continueWith(BoltsExtensions.callbackContinue(callback), callbackExecutor, null);
    }
}
