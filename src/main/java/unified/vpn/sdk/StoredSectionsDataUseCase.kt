/*
 * Wraps ConfigStorageRepository for section data and for the stored list of requests, whose
 * entries name the params hash and sections that bulk clearing deletes.
 */
package unified.vpn.sdk

internal class StoredSectionsDataUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {
    suspend fun clearSectionData(paramsHash: String, section: String) {
        configStorageRepository.deleteSectionData(paramsHash, section)
    }

    suspend fun clearSectionsData() {
        // Requests are read before the list is emptied below, because they are the only record of
        // which hash and section pairs hold data to delete.
        loadRequests().forEach { request ->
            request.sections.forEach { section ->
                clearSectionData(request.paramsHash(), section)
            }
        }
        updateRequests(emptyList())
    }

    suspend fun load(paramsHash: String, sections: List<String>): Map<String, String> {
        return sections.associateWith { section ->
            configStorageRepository.getSectionData(paramsHash, section)
        }
    }

    suspend fun loadRequests(): List<RequestData> {
        return configStorageRepository.loadRequests()
    }

    suspend fun updateRequests(requests: List<RequestData>) {
        configStorageRepository.saveRequests(requests)
    }
}
