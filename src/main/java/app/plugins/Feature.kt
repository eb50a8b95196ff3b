package app.plugins

/** The features that plans gate; each is also the id of the product's own plugin for it. */
enum class Feature {
    NETWORK,
    FIREBASE,
    DEEP_LINKS,
    ACCESSIBILITY,
    ZEPHYR,
    MIGRATION,
    ARTIFACTORY,
    MCP_SERVER,
    MUTATION_TESTING,
    MULTI_DEVICE_RUNS;

    companion object {
        /** The entry named [key], ignoring case. */
        fun fromKey(key: String): Feature? = entries.firstOrNull { it.name.equals(key, ignoreCase = true) }

        /** The entry whose [TrialSummary.label] is [label], ignoring case. */
        fun fromLabel(label: String): Feature? =
            entries.firstOrNull { TrialSummary.label(it).equals(label, ignoreCase = true) }
    }
}
