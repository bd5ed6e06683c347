/*
 * Refreshes stored config sections on the IO dispatcher. load reads each feature's stored version
 * and save time, and filterSectionsToFetch keeps only the stale or unversioned ones, so only those
 * are requested. processConfig then handles the response. It stores the TTL as the next request
 * interval and saves section ids as metadata. It clears sections reported NOT_FOUND and passes the
 * versioned sections, with their raw data, to the sections fetcher.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfigFetcherUseCase(
    private val logger: Logger,
    private val configSettingsUseCase: ConfigSettingsUseCase,
    private val configDataLoaderUseCase: ConfigDataLoaderUseCase,
    private val sectionsFetcherUseCase: SectionsFetcherUseCase,
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
    private val storedSectionsVersionUseCase: StoredSectionsVersionUseCase,
    private val storedSectionsMetaUseCase: StoredSectionsMetaUseCase,
    private val timeProvider: TimeProvider
) {
    /** Selects sections whose stored version is older than the request interval or empty. */
    private fun filterSectionsToFetch(
        sections: Map<String, StoredSectionInfo>,
        requestInterval: Long
    ): Map<String, String> {
        // LinkedHashMap keeps the stored sections' iteration order in the request map.
        val map = LinkedHashMap<String, String>()
        val currentTimeMS = timeProvider.provide()

        for ((feature, sectionInfo) in sections) {
            // The interval is in seconds and the times are in milliseconds. With an interval of
            // 60, a section saved 61,000 ms ago gives 61,000 >= 60,000 and is fetched. A section
            // saved 30,000 ms ago is fetched only if its version is empty.
            val elapsedTimeMS = currentTimeMS - sectionInfo.time
            if (elapsedTimeMS >= TimeUnit.SECONDS.toMillis(requestInterval) || sectionInfo.version.isEmpty()) {
                map[feature] = sectionInfo.version
            }
        }

        return map
    }

    /**
     * Stores the response TTL as the request interval, saves section metadata,
     * clears sections reported as not found and loads the updated ones.
     */
    private suspend fun processConfig(
        startTime: Long,
        data: RequestData,
        configs: Map<String, ConfigDataSection>?,
        bundle: Bundle,
        ttl: Long
    ) {
        // The TTL is stored before the sections are parsed, so the next load follows it even when
        // no section changed. requestInterval() later clamps it to 60 to 86400 seconds.
        configSettingsUseCase.store(CdmsConfig(ttl))
        val sections = mutableMapOf<String, String>()
        val errorFeatures = mutableListOf<String>()
        val metaMap = mutableMapOf<String, ConfigSectionMeta>()
        val rawSections = mutableMapOf<String, String>()

        configs?.entries?.forEach { entry ->
            val feature = entry.key
            val section = entry.value
            
            // Sections with any error give no version, metadata or raw data. Only NOT_FOUND also
            // clears the stored data below.
            if (section.error == null) {
                // An empty version is dropped, so that section is not passed to loadSections.
                section.version?.takeIf { it.isNotEmpty() }?.let { version ->
                    sections[feature] = version
                }
                
                section.ids?.let { ids ->
                    metaMap[feature] = ConfigSectionMeta(ids)
                }

                section.data?.data?.let { rawData ->
                    rawSections[feature] = rawData
                }
            }
            
            if (section.error == ERROR_NOT_FOUND) {
                errorFeatures.add(feature)
            }
        }

        if (metaMap.isNotEmpty()) {
            storedSectionsMetaUseCase.save(data.paramsHash(), metaMap)
        }

        for (feature in errorFeatures) {
            storedSectionsDataUseCase.clearSectionData(data.paramsHash(), feature)
        }

        // Sections are loaded only when at least one has a non-empty version.
        if (sections.isNotEmpty()) {
            sectionsFetcherUseCase.loadSections(startTime, data, bundle, sections, rawSections)
        }
    }

    /** Loads outdated config sections and processes the response. */
    suspend fun load(data: RequestData) {
        withContext(Dispatchers.IO) {
            // The request is recorded before the staleness check, so it is registered even when
            // nothing gets fetched.
            storedSectionsDataUseCase.updateRequests(listOf(data))
            
            val requestOptions = Bundle()
            // Each load gets a new random attempt id. The same Bundle goes to both the config
            // request and loadSections, tying them to one attempt.
            requestOptions.putString(ExternalReportingContract.KEY_ATTEMPT_ID, UUID.randomUUID().toString())
            
            val requestInterval = configSettingsUseCase.requestInterval()
            // The time is taken before the network call and passed on as startTime.
            val currentTime = timeProvider.provide()

            logger.debug("working with load sections")
            
            val sectionsToFetch = filterSectionsToFetch(storedSectionsVersionUseCase.load(data), requestInterval)
            // This leaves only the withContext block. No request is made when every section is
            // fresh.
            if (sectionsToFetch.isEmpty()) return@withContext

            val response = configDataLoaderUseCase.load(data.params, requestOptions, sectionsToFetch)
            // A null response leaves the stored TTL, metadata and sections unchanged.
            if (response != null) {
                processConfig(currentTime, data, response.configs, requestOptions, response.ttl)
            }
        }
    }

    companion object {
        /**
         * The section error value that causes a feature's stored data to be cleared.
         */
        const val ERROR_NOT_FOUND = "NOT_FOUND"
    }
}
