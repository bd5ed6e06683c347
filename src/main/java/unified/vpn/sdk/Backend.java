package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Account, purchase, location and traffic calls to the VPN backend, most given as an async
 * callback form and, where offered, a blocking form.
 */
public interface Backend {

    /**
     * Authorizes a user in the API.
     *
     * @param authMethod {@link AuthMethod}
     * @param callback   {@link Callback}
     */
    void login(@NonNull AuthMethod authMethod, @NonNull Callback<User> callback);

    /**
     * Authorizes a user in the API.
     *
     * @param authMethod {@link AuthMethod}
     * @param callback   {@link Callback}
     */
    void login(@NonNull AuthMethod authMethod, @NonNull Bundle options, @NonNull Callback<User> callback);

    /**
     * Authorizes a user in the API.
     *
     * @param authMethod {@link AuthMethod}
     * @param callback   {@link Callback}
     */
    void login(@NonNull AuthMethod authMethod, @NonNull Bundle options, @NonNull Bundle extras, @NonNull Callback<User> callback);

    /**
     * Checks if the user is logged in
     *
     * @param callback {@link Callback}
     */
    void isLoggedIn(@NonNull Callback<Boolean> callback);

    /**
     * Blocking form of the login check; the overload taking a callback reports the result
     * asynchronously.
     */
    boolean isLoggedIn();

    /**
     * Listen whether the user is logged in.
     */
    ObservableSubscription listenIsLoggedIn(@NonNull final Callback<Boolean> callback);

    /**
     * Get information about the current user profile
     *
     * @param callback {@link Callback}
     */
    void currentUser(@NonNull Callback<User> callback);

    /**
     * Get information about the current user profile
     *
     * @param callback {@link Callback}
     */
    void currentUser(@NonNull Bundle extras, @NonNull Callback<User> callback);

    /**
     * Logs out the authorized user
     *
     * @param callback {@link CompletableCallback}
     */
    void logout(@NonNull CompletableCallback callback);

    /**
     * Logs out the authorized user
     *
     * @param callback {@link CompletableCallback}
     */
    void logout(@NonNull Bundle options, @NonNull CompletableCallback callback);

    /**
     * Used to purchase products that are available.
     */
    void purchase(@NonNull String productId, @NonNull CompletableCallback callback);

    /**
     * Used to purchase products that are available.
     */
    void purchase(@NonNull String productId, @NonNull Bundle options, @NonNull CompletableCallback callback);

    /**
     * Used to purchase products that are available.
     */
    void purchase(@NonNull String productId, @NonNull String provider, @NonNull CompletableCallback callback);

    /**
     * Used to purchase products that are available.
     */
    void purchase(@NonNull String productId, @NonNull String provider, @NonNull Bundle options, @NonNull CompletableCallback callback);
    
    /**
     * Deletes a purchase.
     */
    void deletePurchase(int purchaseId, @NonNull CompletableCallback callback);

    /**
     * Deletes a purchase.
     */
    void deletePurchase(int purchaseId, @NonNull Bundle options, @NonNull CompletableCallback callback);

    /**
     * Used to obtain a list of available locations
     */
    void locations(@NonNull ConnectionType type, @NonNull Callback<AvailableLocations> callback);

    /**
     * Used to obtain a list of available locations
     */
    void locations(@NonNull ConnectionType type, @NonNull Bundle options, @NonNull Callback<AvailableLocations> callback);

    /**
     * Used to obtain an access token
     */
    void getAccessToken(@NonNull Callback<String> callback);

    /**
     * Used to obtain an access token
     */
    @NonNull
    String getAccessToken();

    /**
     * Fetches the remaining traffic allowance for the current user.
     */
    void remainingTraffic(@NonNull Callback<RemainingTraffic> callback);

    void remainingTraffic(@NonNull Bundle options, @NonNull Callback<RemainingTraffic> callback);
}
