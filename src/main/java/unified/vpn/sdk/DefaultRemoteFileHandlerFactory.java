package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Makes the handlers of a carrier's two remote files, the CNL list and the bypass list.
 */
class DefaultRemoteFileHandlerFactory implements RemoteFileListener.RemoteFileHandlerFactory {
    @NonNull
    private final KeyValueStorage keyValueStorage;
    @NonNull
    private final FileDownloader fileDownloader;
    @NonNull
    private final RetryService retryService;
    @NonNull
    private final EventBus eventBus;
    @NonNull
    private final Executor executor;

    public DefaultRemoteFileHandlerFactory(@NonNull KeyValueStorage keyValueStorage,
                                           @NonNull FileDownloader fileDownloader,
                                           @NonNull RetryService retryService,
                                           @NonNull EventBus eventBus,
                                           @NonNull Executor executor) {
        this.keyValueStorage = keyValueStorage;
        this.fileDownloader = fileDownloader;
        this.retryService = retryService;
        this.eventBus = eventBus;
        this.executor = executor;
    }

    @NonNull
    @Override
    public List<RemoteFileHandler> create(@NonNull String carrierId) {
        List<RemoteFileHandler> handlers = new ArrayList<>();
        handlers.add(handler(carrierId, RemoteFileListener.FILE_KEY_CNL));
        handlers.add(handler(carrierId, RemoteFileListener.FILE_KEY_BPL));
        return handlers;
    }

    @NonNull
    private RemoteFileHandler handler(@NonNull String carrierId, @NonNull String fileKey) {
        return new RemoteFileHandler(
                new RemoteFilePrefs(keyValueStorage, carrierId, fileKey, eventBus),
                fileDownloader,
                retryService,
                executor
        );
    }
}
