/*
 * Combines stored section data and metadata for one params hash into a SectionListImpl keyed by
 * section name.
 */
package unified.vpn.sdk

internal class StoredSectionsReaderUseCase(
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
    private val storedSectionsMetaUseCase: StoredSectionsMetaUseCase,
) {
    suspend fun read(paramsHash: String, sections: List<String>): SectionList {
        val sectionsData = storedSectionsDataUseCase.load(paramsHash, sections)
        val sectionsMeta = storedSectionsMetaUseCase.load(paramsHash, sections)
        // Keys come from the data map, so every requested section appears; a section without meta
        // gets a SectionMeta with an empty id list instead of null.
        return SectionListImpl(
            sectionsData.mapValues { (sectionName, sectionValue) ->
                SectionData(
                    sectionName,
                    sectionValue,
                    sectionsMeta[sectionName]?.let { SectionMeta(it.ids) } ?: SectionMeta(emptyList())
                )
            }
        )
    }
}
