package app.plugins

/** The id of one of the product's own feature plugins. */
@JvmInline
value class PluginId(val feature: Feature) {
    companion object {
        /** Null for any id that is not a feature plugin's. */
        fun from(raw: String): PluginId? = Feature.fromKey(raw)?.let(::PluginId)
    }
}

/** Which feature plugins are disabled. */
data class PluginState(val disabled: Set<PluginId>) {
    fun isEnabled(id: PluginId): Boolean = id !in disabled

    companion object {
        fun initial(): PluginState = PluginState(emptySet())
    }
}

/** Why a feature plugin can't run, as the plan gating explains it. */
@JvmInline
value class PluginDisabledReason(val value: String) {
    companion object {
        fun forId(id: PluginId): PluginDisabledReason? =
            FeatureAccess.explainBlock(id.feature, PlanProvider.get().state.value, LicenseChecker.rules.value)
                ?.let(::PluginDisabledReason)
    }
}
