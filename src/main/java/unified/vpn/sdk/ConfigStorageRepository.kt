/*
 * Stores a carrier's config, a list of request records, per-section data, meta, time and version
 * values, and a token in a key-value store, serializing objects to JSON with Gson. Each key joins
 * a companion prefix with carrierId, and section keys also append paramsHash and section, so
 * repositories with different carrierIds write to different keys. Suspend methods switch to
 * Dispatchers.IO, while the token methods run on the caller's thread. Reads that fail to parse
 * return null or an empty list instead of throwing. The request list is rewritten as a whole on
 * each change: load, merge or filter, then put with apply.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigStorageRepository(
    private val keyValueStorage: KeyValueStorage,
    private val carrierId: String,
    private val gson: Gson
) {

    suspend fun loadConfig(): CdmsConfig? = withContext(Dispatchers.IO) {
        // An absent key reads as an empty string, which Gson turns into null, and malformed JSON
        // is caught below, so callers only ever see a config or null.
        val json = keyValueStorage.getString(configKey(), "")
        try {
            gson.fromJson(json, CdmsConfig::class.java)
        } catch (t: Throwable) {
            null
        }
    }

    suspend fun saveConfig(config: CdmsConfig) {
        withContext(Dispatchers.IO) {
            keyValueStorage.edit()
                .putString(configKey(), gson.toJson(config))
                .apply()
        }
    }

    suspend fun loadRequests(): List<RequestData> = withContext(Dispatchers.IO) {
        val json = keyValueStorage.getString(requestsKey(), "")
        try {
            // The anonymous TypeToken keeps the generic element type at runtime, so Gson builds
            // RequestData objects rather than generic maps.
            gson.fromJson<List<RequestData>>(json, object : TypeToken<List<RequestData>>() {}.type)
        } catch (t: Throwable) {
            null
        }
            ?: emptyList()
    }

    suspend fun saveRequests(requests: List<RequestData>) {
        withContext(Dispatchers.IO) {
            // Merges rather than replaces: the stored list is loaded first, and the incoming
            // requests are appended to a copy of it.
            val oldRequests = loadRequests()
            val newRequests = ArrayList<RequestData>()
            newRequests.addAll(oldRequests)
            // A request is added only if no entry already in newRequests has the same paramsHash
            // and the same set of sections, so section order and repeats are ignored; for example,
            // sections [a, b] and [b, a] with equal hashes count as one, and duplicates inside the
            // incoming list are also dropped because newRequests grows as it goes.
            requests.forEach { request ->
                if (newRequests.isEmpty() || !newRequests
                        .any {
                            it.paramsHash() == request.paramsHash() &&
                                    it.sections.toSet() == request.sections.toSet()
                        }
                ) {
                    newRequests.add(request)
                }
            }
            keyValueStorage.edit()
                .putString(requestsKey(), gson.toJson(newRequests))
                .apply()
        }
    }

    suspend fun deleteRequests(requests: List<RequestData>) {
        withContext(Dispatchers.IO) {
            val oldRequests = loadRequests()
            val newRequests = ArrayList<RequestData>()
            // A stored request survives only if every given request differs from it in paramsHash
            // or in section set, so an empty argument list keeps everything.
            oldRequests.forEach { request ->
                if (requests.all {
                        it.paramsHash() != request.paramsHash() ||
                                it.sections.toSet() != request.sections.toSet()
                    }
                ) {
                    newRequests.add(request)
                }
            }
            keyValueStorage.edit()
                .putString(requestsKey(), gson.toJson(newRequests))
                .apply()
        }
    }

    suspend fun getSectionData(paramsHash: String, section: String): String {
        return withContext(Dispatchers.IO) {
            // Returns an empty string when nothing has been stored for this hash and section.
            keyValueStorage.getString(sectionDataKey(paramsHash, section), "")
        }
    }

    suspend fun updateSectionData(
        paramsHash: String,
        section: String,
        data: String
    ) {
        withContext(Dispatchers.IO) {
            keyValueStorage.edit()
                .putString(sectionDataKey(paramsHash, section), data)
                .apply()
        }
    }

    suspend fun getSectionMeta(paramsHash: String, section: String): ConfigSectionMeta? {
        // Missing or unparsable meta yields null.
        return withContext(Dispatchers.IO) {
            try {
                gson.fromJson(
                    keyValueStorage.getString(sectionMetaKey(paramsHash, section), ""),
                    ConfigSectionMeta::class.java
                )
            } catch (t: Throwable) {
                null
            }
        }
    }

    suspend fun updateSectionMeta(
        paramsHash: String,
        section: String,
        meta: ConfigSectionMeta
    ) {
        withContext(Dispatchers.IO) {
            keyValueStorage.edit()
                .putString(sectionMetaKey(paramsHash, section), gson.toJson(meta))
                .apply()
        }
    }

    suspend fun getSectionTime(
        paramsHash: String,
        section: String
    ): Long {
        return withContext(Dispatchers.IO) {
            // Returns 0 when no time has been recorded for this hash and section.
            keyValueStorage.getLong(sectionTimeKey(paramsHash, section), 0)
        }
    }

    suspend fun updateSectionTime(
        paramsHash: String,
        section: String,
        time: Long
    ) {
        withContext(Dispatchers.IO) {
            keyValueStorage.edit()
                .putLong(sectionTimeKey(paramsHash, section), time)
                .apply()
        }
    }

    suspend fun getSectionVersion(
        paramsHash: String,
        section: String
    ): String {
        return withContext(Dispatchers.IO) {
            keyValueStorage.getString(sectionVersionKey(paramsHash, section), "")
        }
    }

    suspend fun updateSectionVersion(
        paramsHash: String,
        section: String,
        version: String
    ) {
        withContext(Dispatchers.IO) {
            keyValueStorage.edit()
                .putString(sectionVersionKey(paramsHash, section), version)
                .apply()
        }
    }

    suspend fun deleteSectionData(paramsHash: String, section: String) {
        withContext(Dispatchers.IO) {
            // Clears the data, version and time entries; the meta entry under sectionMetaKey is
            // not removed here.
            keyValueStorage.edit()
                .remove(sectionDataKey(paramsHash, section))
                .remove(sectionVersionKey(paramsHash, section))
                .remove(sectionTimeKey(paramsHash, section))
                .apply()

            // drop stored requests whose only section is "section"
            deleteRequest(paramsHash, section)
        }
    }

    /**
     * Not a suspend function, so the read runs on whatever thread calls it.
     */
    fun loadTokenData(): ConfigTokenResponse? {
        val json = keyValueStorage.getString(tokenKey(), "")
        return try {
            gson.fromJson(
                json,
                ConfigTokenResponse::class.java
            )
        } catch (t: Throwable) {
            null
        }
    }

    fun saveTokenData(response: ConfigTokenResponse?) {
        // Passing null writes the JSON text null, which loadTokenData then reads back as null.
        keyValueStorage.edit()
            .putString(tokenKey(), gson.toJson(response))
            .apply()
    }

    private suspend fun deleteRequest(paramsHash: String, section: String) {
        withContext(Dispatchers.IO) {
            val oldRequests = loadRequests()
            val newRequests = ArrayList<RequestData>()
            oldRequests.forEach { request ->
                if (request.paramsHash() != paramsHash || request.sections.toSet().size != 1 || request.sections.first() != section) {
                    newRequests.add(request)
                }
            }
            keyValueStorage.edit()
                .putString(requestsKey(), gson.toJson(newRequests))
                .apply()
        }
    }

    private fun configKey(): String {
        // For carrierId c1 this gives the prefix, a dot, then c1.
        return String.format("%s.%s", KEY_CONFIG, carrierId)
    }

    private fun requestsKey(): String {
        return String.format("%s.%s", KEY_REQUESTS, carrierId)
    }

    private fun sectionDataKey(paramsHash: String, section: String): String {
        // For paramsHash h and section s the key ends with .c1.h.s when carrierId is c1, so every
        // section value is stored under its own key.
        return String.format("%s.%s.%s.%s", KEY_SECTION_DATA, carrierId, paramsHash, section)
    }

    private fun sectionMetaKey(paramsHash: String, section: String): String {
        return String.format("%s.%s.%s.%s", KEY_SECTION_META, carrierId, paramsHash, section)
    }

    private fun sectionTimeKey(paramsHash: String, section: String): String {
        return String.format("%s.%s.%s.%s", KEY_SECTION_TIME, carrierId, paramsHash, section)
    }

    private fun sectionVersionKey(paramsHash: String, section: String): String {
        return String.format("%s.%s.%s.%s", KEY_SECTION_VERSION, carrierId, paramsHash, section)
    }

    private fun tokenKey(): String {
        return String.format("%s.%s", KEY_ACCESS_TOKEN, carrierId)
    }

    companion object {
        const val KEY_CONFIG = "unified.vpn.sdk.config.api.raw"
        const val KEY_REQUESTS = "unified.vpn.sdk.config.api.requests"
        const val KEY_SECTION_DATA = "unified.vpn.sdk.config.api.data"
        const val KEY_SECTION_META = "unified.vpn.sdk.config.api.meta"
        const val KEY_SECTION_TIME = "unified.vpn.sdk.config.api.time"
        const val KEY_SECTION_VERSION = "unified.vpn.sdk.config.api.version"
        const val KEY_ACCESS_TOKEN = "unified.vpn.sdk.config.api.token"
    }

}
