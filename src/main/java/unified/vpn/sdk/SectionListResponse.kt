package unified.vpn.sdk

/**
 * The content of one config section as the backend's config/get answer serves it.
 */
typealias SectionListResponse = String
