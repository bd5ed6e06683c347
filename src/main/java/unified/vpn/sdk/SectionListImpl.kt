package unified.vpn.sdk

import com.google.gson.annotations.SerializedName
import java.util.LinkedHashMap

/**
 * Default implementation of [SectionList].
 */
internal data class SectionListImpl(
        @SerializedName("sections_map")
        val sectionsMap: Map<String, SectionData>
): SectionList {

    /**
     * Returns map with all sections data
     */
    override fun getAllSections(): Map<String, SectionData> {
        return sectionsMap
    }

    /**
     * Returns section data
     */
    override fun getSection(sectionDescriptor: SectionDescriptor): SectionData? {
        // Returns null when no section carries the descriptor's name.
        return sectionsMap[sectionDescriptor.sectionName]
    }

    /**
     * Returns true if list is empty
     */
    fun isEmpty(): Boolean {
        return sectionsMap.isEmpty()
    }

    /**
     * Keeps only the sections that were requested by client
     * */
    fun filter(sectionDescriptors: List<SectionDescriptor>): SectionListImpl {
        // Duplicate descriptors collapse into one key, and descriptors naming absent sections add
        // nothing, so an empty or unmatched request yields an empty list.
        val keys = sectionDescriptors.map { it.sectionName }.toSet()
        val newMap: MutableMap<String, SectionData> = LinkedHashMap()
        // Iterating the stored map rather than the request keeps the existing section order in the
        // result, which LinkedHashMap then preserves.
        for ((key, value) in sectionsMap) {
            if (keys.contains(key)) {
                newMap[key] = value
            }
        }
        return SectionListImpl(newMap)
    }
}
