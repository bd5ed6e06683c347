/*
 * Tells every handler about each registered client's remote files. Once the clients load, each
 * client's carrier id is used to read its files object through its own RemoteConfigRepository. The
 * same id asks the factory for that carrier's handlers. Each handler's gotRemote gets the files
 * object and the credentials. All handler tasks are gathered into one Task<Void> that completes
 * when they have all finished.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import bolts.Task;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Each call to handleFile reads the config again and creates new handlers; the only state kept
 * between calls is the final fields.
 */
public class RemoteFileListener {
    @NonNull
    public static final String FILE_KEY_CNL = "cnl";
    @NonNull
    public static final String FILE_KEY_BPL = "bpl";
    @NonNull
    private final Gson gson;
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

    public RemoteFileListener(@NonNull Gson gson,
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
    public Task<Void> handleFile(@Nullable CallbackData callbackData,
                                @NonNull PartnerApiCredentials credentials) {
        // The chained continuation runs only after the registered clients have loaded; an empty or
        // null client list yields an already completed task at once.
        return configSource.loadRegisteredClients()
                .continueWithTask(clientsTask -> {
                    // A failed or cancelled load also has a null result, so it ends in the else
                    // branch as a completed task instead of an error.
                    List<ClientInfo> clientInfoList = clientsTask.getResult();
                    if (clientInfoList != null && clientInfoList.size() > 0) {
                        List<Task<?>> completionSourceList = new LinkedList<>();
                        for (ClientInfo clientInfo : clientInfoList) {
                            // A new repository per client means each carrier reads the files
                            // object stored under its own carrier id.
                            final RemoteConfigRepository repository = new RemoteConfigRepository(gson, remoteConfigAccess,
                                    clientInfo.getCarrierId());
                            final RemoteConfigLoader.FilesObject filesObject = repository.getFiles();
                            // Every handler for a carrier gets the same filesObject; for example,
                            // two clients with three and zero handlers give three tasks in the
                            // list.
                            final List<RemoteFileHandler> handlers = handlerFactory.create(clientInfo.getCarrierId());

                            for (RemoteFileHandler handler : handlers) {
                                completionSourceList.add(handler.gotRemote(filesObject, credentials));
                            }
                        }
                        final Task<Void> taskFiles;
                        // Clients exist but the factory gave no handlers for any of them, so there
                        // is nothing to wait on.
                        if (completionSourceList.size() == 0) {
                            taskFiles = Task.forResult(null);
                        } else {
                            // Completes once every handler task has finished
                            taskFiles = Task.whenAll(completionSourceList);
                        }
                        Objects.requireNonNull(taskFiles);
                        // Because continueWith runs whether or not the tasks failed and discard
                        // returns null, a handler's error is not passed to the caller of
                        // handleFile.
                        return taskFiles.continueWith(RemoteFileListener::discard);
                    } else {
                        return Task.forResult(null);
                    }
                });
    }

    /**
     * Drops the whenAll result so the chain ends as Task<Void>.
     */
    private static Void discard(Task task) throws Exception {
        return null;
    }

    /**
     * Supplies the handlers for one carrier id; an empty list just adds no tasks.
     */
    public interface RemoteFileHandlerFactory {

        @NonNull
        List<RemoteFileHandler> create(@NonNull String carrierId);
    }
}
