package app.plugins

/** The plans, from the smallest up; each holds the features of the ones before it. */
enum class LicenseTier(val planName: String, val features: Set<Feature>) {
    FREE("Free plan", setOf(Feature.NETWORK, Feature.DEEP_LINKS, Feature.ACCESSIBILITY)),
    PRO(
        "Pro plan",
        FREE.features + setOf(Feature.FIREBASE, Feature.ZEPHYR, Feature.MIGRATION, Feature.ARTIFACTORY, Feature.MCP_SERVER),
    ),
    TEAM("Team plan", Feature.entries.toSet());

    fun displayName(): String = planName

    companion object {
        /** The first tier that holds [feature]. */
        fun forFeature(feature: Feature): LicenseTier? = entries.firstOrNull { feature in it.features }
    }
}

/** A licence for [tier], valid until [expiresAt] (epoch millis) when set. */
data class License(val tier: LicenseTier, val expiresAt: Long? = null)
