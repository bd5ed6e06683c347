/*
 * Reads and writes per-section metadata for one params hash through ConfigStorageRepository, with
 * one repository call per section.
 */
package unified.vpn.sdk

internal class StoredSectionsMetaUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {
    suspend fun load(paramsHash: String, sections: List<String>): Map<String, ConfigSectionMeta?> {
        // A section with no stored meta maps to null, and duplicate section names collapse into
        // one key.
        return sections.associateWith { section ->
            configStorageRepository.getSectionMeta(paramsHash, section)
        }
    }

    suspend fun save(paramsHash: String, sections: Map<String, ConfigSectionMeta>) {
        sections.forEach { entry ->
            configStorageRepository.updateSectionMeta(paramsHash, entry.key, entry.value)
        }
    }
}
