package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import inflate.DelegateConfig;
import inflate.Inflator;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconnection part of the VPN service config: the exception handlers, as class specs.
 */
public class ReconnectSettings {

    @NonNull
    private static final Logger LOGGER = Logger.create("ReconnectSettings");

    @SerializedName("exception_handlers")
    @NonNull
    private List<DelegateConfig> exceptionHandlers = new ArrayList<>();

    @NonNull
    private transient List<ReconnectExceptionHandler> handlers = new ArrayList<>();

    @NonNull
    public List<DelegateConfig> getExceptionHandlers() {
        // Gson can leave the field null; an empty list is returned then.
        return exceptionHandlers == null ? new ArrayList<>() : exceptionHandlers;
    }

    /**
     * Creates the handlers the specs name; a spec that cannot be inflated is logged and skipped.
     */
    public void inflateExceptionHandlers() {
        List<ReconnectExceptionHandler> result = new ArrayList<>();
        for (DelegateConfig config : getExceptionHandlers()) {
            try {
                // Any Throwable, a failed cast or missing class included, skips only that spec;
                // the rest keep their order, which decides the winning handler.
                result.add((ReconnectExceptionHandler) Inflator.INSTANCE.inflate(config));
            } catch (Throwable e) {
                LOGGER.error(e, "Cannot inflate %s", config);
            }
        }
        // The new list replaces the old in one assignment, after every spec was tried.
        handlers = result;
    }

    @NonNull
    public List<ReconnectExceptionHandler> getHandlers() {
        return handlers;
    }
}
