/*
 * Gives callers access to the credentials source through ContentProvider.call, dispatching on the
 * method name. get_credentials tries the source's stored answer first, while load_credentials
 * always loads. Either one blocks the calling thread until the source's callback answers. Each
 * pending load sits in a concurrent set, so a cancel_credentials call can fail all of them. Large
 * results go back through LargeBundleHandler, and failures travel inside the result bundle instead
 * of being thrown; the cursor and write methods just return null or 0.
 */
package unified.vpn.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Serves the VPN service's credentials calls (CredentialsSourceAdapter) from the credentials
 * source set with {@link #setCredentialsSource}.
 */
public class CredentialsContentProvider extends ContentProvider {

    @NonNull
    private static final Logger LOGGER = Logger.create("CredentialsContentProvider");

    @NonNull
    private final CredentialsSourceHolder sourceHolder = new CredentialsSourceHolder();
    /**
     * Loads in progress; cancel_credentials ends them.
     */
    @NonNull
    private final Set<TaskCompletionSource<CredentialsResponse>> loads = ConcurrentHashMap.newKeySet();

    public static void setCredentialsSource(@NonNull CredentialsSource credentialsSource) {
        new CredentialsSourceHolder().setCredentialsSource(credentialsSource);
    }

    @NonNull
    public static Uri getContentProviderUri(@NonNull Context context) {
        // The authority is the app's package name plus a fixed suffix, so each app that embeds
        // this code gets its own provider.
        return Uri.parse("content://" + context.getPackageName() + ".unified.sdk.credentials");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    @SuppressWarnings("deprecation")
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Copies extras so that setting the class loader does not touch the caller's bundle; null
        // extras become an empty query.
        Bundle query = extras == null ? new Bundle() : new Bundle(extras);
        // The class loader is set so parcelables such as ConnectionAttemptId and the start params
        // can be unmarshalled from the query.
        query.setClassLoader(CredentialsContentProvider.class.getClassLoader());
        LargeBundleHandler largeBundleHandler = new LargeBundleHandler(Objects.requireNonNull(getContext()));
        switch (method) {
            case "get_credentials":
            case "load_credentials":
                return largeBundleHandler.sendLargeBundle(credentials("get_credentials".equals(method), query));
            case "load_start_params": {
                Bundle result = new Bundle();
                result.putParcelable("response", sourceHolder.getCredentialsSource().loadStartParams());
                return largeBundleHandler.sendLargeBundle(result);
            }
            case "store_start_params":
                sourceHolder.getCredentialsSource().storeStartParams(query.getParcelable("start_params"));
                return new Bundle();
            case "preload_credentials":
                sourceHolder.getCredentialsSource().preloadCredentials(query.getString("virtualLocation", ""), query);
                return new Bundle();
            case "cancel_credentials":
                // Fails every load that is in progress at this moment, whichever caller started
                // it. trySetError leaves loads that have already finished unchanged, and loads
                // started after this call are not affected.
                for (TaskCompletionSource<CredentialsResponse> load : loads) {
                    load.trySetError(new ConnectionCancelledException());
                }
                return new Bundle();
            case "reporting_params":
                return largeBundleHandler.sendLargeBundle(reportingParams(query));
            default:
                return super.call(method, arg, extras);
        }
    }

    /**
     * The answer under "response", or the failure under "exception".
     */
    @NonNull
    @SuppressWarnings("deprecation")
    private Bundle credentials(boolean fromStored, @NonNull Bundle query) {
        String virtualLocation = query.getString("virtualLocation", "");
        ConnectionAttemptId attemptId = query.getParcelable("connectionAttemptId");
        if (attemptId == null) {
            attemptId = ConnectionAttemptId.NULL;
        }
        Bundle result = new Bundle();
        try {
            CredentialsSource source = sourceHolder.getCredentialsSource();
            // With fromStored false, or when the stored lookup gives null, the source is asked to
            // load.
            CredentialsResponse response = fromStored ? source.get(virtualLocation, attemptId, query) : null;
            if (response == null) {
                response = load(source, virtualLocation, attemptId, query);
            }
            result.putParcelable("response", response);
        } catch (Throwable e) {
            LOGGER.error(e, "Credentials load failed");
            result.putSerializable("exception", e);
        }
        return result;
    }

    @NonNull
    private CredentialsResponse load(@NonNull CredentialsSource source,
                                     @NonNull String virtualLocation,
                                     @NonNull ConnectionAttemptId attemptId,
                                     @NonNull Bundle query) throws Exception {
        TaskCompletionSource<CredentialsResponse> load = new TaskCompletionSource<>();
        // The load is registered before the source is called, so a cancel that arrives during the
        // call already reaches it; finally removes it on every path.
        loads.add(load);
        try {
            source.load(virtualLocation, attemptId, query, new Callback<CredentialsResponse>() {
                @Override
                public void success(@NonNull CredentialsResponse response) {
                    // Both callbacks use trySet, so whichever of result, error or cancel comes
                    // first wins and later ones are ignored.
                    load.trySetResult(response);
                }

                @Override
                public void failure(@NonNull VpnException e) {
                    load.trySetError(e);
                }
            });
            Task<CredentialsResponse> task = load.getTask();
            // Blocks until the source's callback or a cancel completes the task.
            task.waitForCompletion();
            if (task.isFaulted()) {
                // Rethrows the source's VpnException or the cancel's ConnectionCancelledException,
                // which credentials then puts into the result.
                throw task.getError();
            }
            return task.getResult();
        } finally {
            loads.remove(load);
        }
    }

    /**
     * Tracking params for a failed start: its parent attempt and location code.
     */
    @NonNull
    private Bundle reportingParams(@NonNull Bundle query) {
        Bundle params = new Bundle();
        Bundle startParams = query.getBundle("start_params");
        if (startParams == null) {
            return params;
        }
        // parent_caid is copied only when the start params contain it.
        if (startParams.containsKey("parent_caid")) {
            params.putString("parent_caid", startParams.getString("parent_caid"));
        }
        try {
            String location = DepsLocator.instance().provide(SwitcherParametersReader.class)
                    .read(startParams).getSessionConfig().getLocation();
            // An empty location code is reported as OPT. If reading the session fails, vl_code is
            // left out and the params keep what was set so far.
            params.putString("vl_code", location.isEmpty() ? "OPT" : location);
        } catch (Exception e) {
            LOGGER.warning("No session in start params");
        }
        return params;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
