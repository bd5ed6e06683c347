package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import I0.n_2;
import a.a_2;
import d.r_2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Walks every registered client's remote files through the handlers created for its carrier and
 * folds all of their tasks into one task.
 */
public class RemoteFileListener {
    @NonNull
    public static final String FILE_KEY_CNL = "cnl";
    @NonNull
    public static final String FILE_KEY_BPL = "bpl";
    @NonNull
    private final n_2 gson;
    @NonNull
    private final RemoteConfigAccess remoteConfigAccess;
    @NonNull
    private final RemoteFileHandlerFactory handlerFactory;
    @NonNull
    private final Executor executor;
    @NonNull
    private final UnifiedSdkConfigSource configSource;
    @NonNull
    private KeyValueStorage storeHelper;

    public RemoteFileListener(@NonNull n_2 gson,
                              @NonNull RemoteConfigAccess remoteConfigAccess,
                              @NonNull KeyValueStorage storeHelper,
                              @NonNull UnifiedSdkConfigSource sdkConfigSource,
                              @NonNull RemoteFileHandlerFactory handlerFactory,
                              @NonNull Executor executor) {
        this.gson = gson;
        this.remoteConfigAccess = remoteConfigAccess;
        this.handlerFactory = handlerFactory;
        this.executor = executor;
        this.configSource = sdkConfigSource;
        this.storeHelper = storeHelper;
    }

    @NonNull
    public d.q handleFile(@Nullable CallbackData listener,
                                @NonNull PartnerApiCredentials credentials) {
        // The chained continuation runs only after the registered clients have loaded; an empty or
        // null client list yields the shared completed task at once.
        return configSource.loadRegisteredClients()
                .e(resultClient -> {
                    List<ClientInfo> clientInfoList = resultClient.j();
                    if (clientInfoList != null && clientInfoList.size() > 0) {
                        List<d.q> completionSourceList = new LinkedList<>();
                        for (ClientInfo clientInfo : clientInfoList) {
                            // A fresh repository per client scopes the files object to that
                            // client's carrier id.
                            final RemoteConfigRepository repository = new RemoteConfigRepository(gson, remoteConfigAccess,
                                    clientInfo.getCarrierId());
                            final RemoteConfigLoader.FilesObject filesObject = repository.getFiles();
                            final List<RemoteFileHandler> handlers = handlerFactory.create(clientInfo.getCarrierId());

                            for (RemoteFileHandler specs : handlers) {
                                completionSourceList.add(specs.gotRemote(filesObject, credentials));
                            }
                        }
                        final d.q<Void> taskFiles;
                        // With no handlers, nothing would ever finish a completion source, so the
                        // already completed task is used instead.
                        if (completionSourceList.size() == 0) {
                            taskFiles = d.q.j;
                        } else {
                            // Completes once every handler task has finished
                            final r_2<Void> completionSource = new r_2<>();
                            List results = new ArrayList<>();
                            final Object lock = new Object();
                            // Counts down as each handler task finishes; the shared lock, result
                            // list and error flag let the continuation settle the combined source
                            // exactly once.
                            final AtomicInteger leftTasks = new AtomicInteger(completionSourceList.size());
                            final AtomicBoolean isError = new AtomicBoolean(false);
                            for (d.q<Void> task : completionSourceList) {
                                task.c(new d.p_2(lock, results, isError, leftTasks, completionSource));
                            }
                            taskFiles = completionSource.a;
                        }
                        a_2.l(taskFiles, null);
                        // The outcome is mapped through discard, so callers see only that the work
                        // finished and never its result value.
                        return taskFiles.c(RemoteFileListener::discard);
                    } else {
                        return d.q.j;
                    }
                });
    }

    /**
     * Drops whatever the combined task produced and always yields null.
     */
    private static Void discard(d.q task) throws Exception {
        return null;
    }

    /**
     * Builds the handlers for one carrier id; each handler contributes one task per client.
     */
    public interface RemoteFileHandlerFactory {

        @NonNull
        List<RemoteFileHandler> create(@NonNull String carrierId);
    }
}
