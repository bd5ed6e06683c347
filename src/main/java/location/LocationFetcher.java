package location;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralvano.freevpnproxyserver.model.LocationData;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unified.vpn.sdk.Callback;
import unified.vpn.sdk.VpnException;

/**
 * Asks a geo-IP web service where the device appears to be and answers on the main thread.
 */
public class LocationFetcher {

    /**
     * Address of the geo-IP service; a setting, so a run can point it at another service.
     */
    public static String serviceUrl = "http://ip-api.com/json/";

    @NonNull
    private final OkHttpClient client;

    /**
     * @param timeoutSeconds time the whole lookup may take before it fails
     */
    public LocationFetcher(int timeoutSeconds) {
        // callTimeout bounds the whole call: connecting, sending and reading the body.
        client = new OkHttpClient.Builder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
    }

    public void fetch(@NonNull Callback<LocationData> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            // A malformed serviceUrl is reported through the callback on the main thread, not
            // thrown.
            request = new Request.Builder().url(serviceUrl).build();
        } catch (IllegalArgumentException e) {
            main.post(() -> callback.failure(VpnException.cast(e)));
            return;
        }
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                main.post(() -> callback.failure(VpnException.cast(e)));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Closes the response on every path, including the failures below.
                try (Response r = response) {
                    // The service answers {"status":"success","query":ip,"country":..,"city":..}
                    // or {"status":"fail","message":..}.
                    JSONObject json = new JSONObject(r.body().string());
                    if (!r.isSuccessful() || !"success".equals(json.optString("status"))) {
                        throw new IOException("Location lookup failed: " + json.optString("message", r.message()));
                    }
                    // getString throws when "query" is missing, which fails the lookup. Country
                    // and city become "" when absent.
                    LocationData data = new LocationData(json.getString("query"), json.optString("country"),
                            json.optString("city"));
                    main.post(() -> callback.success(data));
                } catch (Exception e) {
                    main.post(() -> callback.failure(VpnException.cast(e)));
                }
            }
        });
    }
}
