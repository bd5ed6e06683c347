package unified.vpn.sdk

/**
 * Fetches and resets configuration sections; both suspend until done.
 */
interface Config {
    /**
     * Returns after all listed sections are fetched, as one SectionList.
     */
    suspend fun fetch(sections: List<SectionDescriptor>, params: Map<String, String>): SectionList

    suspend fun reset()
}
