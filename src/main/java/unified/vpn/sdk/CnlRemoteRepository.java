package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The carrier's CNL list from the remote "cnl" file (a JSON array of CnlConfig) that
 * RemoteFileHandler downloaded. Read-only: the list comes from the server.
 */
class CnlRemoteRepository implements CnlRepository {
    @NonNull
    private final Gson gson = new Gson();
    @NonNull
    private final ResourceReader resourceReader;
    @NonNull
    private final KeyValueStorage keyValueStorage;

    public CnlRemoteRepository(@NonNull ResourceReader resourceReader, @NonNull KeyValueStorage keyValueStorage) {
        this.resourceReader = resourceReader;
        this.keyValueStorage = keyValueStorage;
    }

    /**
     * Forgets the downloaded file, so the next remote config downloads it again.
     */
    @Override
    public void clear(@NonNull String carrierId) {
        prefs(carrierId).reset();
    }

    @NonNull
    @Override
    public List<CnlConfig> load(@NonNull String carrierId) {
        RemoteFilePrefs prefs = prefs(carrierId);
        // No downloaded file yet: empty list, and nothing is read.
        if (!prefs.hasFile()) {
            return new ArrayList<>();
        }
        String json = resourceReader.readFile(new File(prefs.filePath()));
        List<CnlConfig> configs = gson.fromJson(json, new TypeToken<List<CnlConfig>>() {
        }.getType());
        // Gson gives null for empty JSON; an empty list is returned then.
        return configs == null ? new ArrayList<>() : configs;
    }

    @Override
    public void store(@NonNull String carrierId, @NonNull List<CnlConfig> configs) {
        // Storing is refused: this list only changes through a new download.
        throw new UnsupportedOperationException();
    }

    @NonNull
    private RemoteFilePrefs prefs(@NonNull String carrierId) {
        // Keyed by carrier and the cnl file key, so each carrier has its own file record.
        return new RemoteFilePrefs(keyValueStorage, carrierId, RemoteFileListener.FILE_KEY_CNL);
    }
}
