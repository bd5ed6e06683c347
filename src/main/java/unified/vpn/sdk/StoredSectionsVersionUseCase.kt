/*
 * Gathers each request section's stored version and time into a StoredSectionInfo, keyed by
 * section name.
 */
package unified.vpn.sdk

internal class StoredSectionsVersionUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {
    suspend fun load(request: RequestData): Map<String, StoredSectionInfo> {
        // paramsHash() is called twice for each section, once for each repository lookup.
        return request.sections.associateWith { section ->
            StoredSectionInfo(
                configStorageRepository.getSectionVersion(
                    request.paramsHash(),
                    section
                ),
                configStorageRepository.getSectionTime(
                    request.paramsHash(),
                    section
                )
            )
        }
    }
}
