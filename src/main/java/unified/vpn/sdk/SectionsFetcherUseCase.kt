package unified.vpn.sdk

import android.os.Bundle

/**
 * Syncs per-section config into ConfigStorageRepository, keyed by the request's paramsHash and the
 * section name, and pulls missing section bodies through SectionVersionLoaderUseCase.
 */
class SectionsFetcherUseCase(
    private val sectionVersionLoaderUseCase: SectionVersionLoaderUseCase,
    private val configStorageRepository: ConfigStorageRepository
) {
    /**
     * Stores a section's body under paramsHash and section name, and is shared by the loaded path
     * and the inline path in loadSections.
     */
    private suspend fun saveSection(
        paramsHash: String,
        section: String,
        configCache: String
    ) {
        configStorageRepository.updateSectionData(paramsHash, section, configCache)
    }

    /**
     * Only sections named in changedVersions are touched. The sections map holds optional inline
     * JSON under the same names, and its keys missing from changedVersions are ignored. An empty
     * changedVersions does nothing.
     */
    suspend fun loadSections(
        timestamp: Long,
        requestData: RequestData,
        bundle: Bundle,
        changedVersions: Map<String, String>,
        sections: Map<String, String>
    ) {
        changedVersions.forEach { (section, changedVersion) ->
            // A failure on one section is swallowed so the remaining sections are still processed
            runCatching {
                val savedVersion = configStorageRepository.getSectionVersion(
                    requestData.paramsHash(),
                    section
                )
                // Meta is read before the comparison but is only used when the loader is called.
                val meta = configStorageRepository.getSectionMeta(
                    requestData.paramsHash(),
                    section
                )

                // Matching versions need no download, so only the timestamp is refreshed: saved
                // "5" against changed "5" just updates the time.
                if (savedVersion == changedVersion) {
                    configStorageRepository.updateSectionTime(
                        requestData.paramsHash(),
                        section,
                        timestamp
                    )
                } else {
                    val sectionJson = sections[section]
                    // With no inline body for this section, the loader fetches it using the stored
                    // meta and the bundle.
                    if (sectionJson == null) {
                        // A null result skips every update, so the stored data, version and time
                        // stay as they were and a later call tries again.
                        sectionVersionLoaderUseCase.load(
                            meta, bundle, section, changedVersion
                        )?.also {
                            // The data is saved before the version is recorded, so a failed save
                            // leaves the old version and the section is fetched again.
                            saveSection(
                                requestData.paramsHash(),
                                section,
                                it
                            )
                            configStorageRepository.updateSectionVersion(
                                requestData.paramsHash(),
                                section,
                                changedVersion
                            )
                            // The time is written last, after both the data and the version are
                            // stored.
                            configStorageRepository.updateSectionTime(
                                requestData.paramsHash(),
                                section,
                                timestamp
                            )
                        }
                    } else {
                        // Inline JSON is stored directly without calling the loader, also before
                        // its version.
                        saveSection(
                            requestData.paramsHash(),
                            section,
                            sectionJson
                        )
                        configStorageRepository.updateSectionVersion(
                            requestData.paramsHash(),
                            section,
                            changedVersion
                        )
                        configStorageRepository.updateSectionTime(
                            requestData.paramsHash(),
                            section,
                            timestamp
                        )
                    }
                }
            }
        }
    }

}
