package app.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Turns a licence into the feature rules in force, applying its expiry. */
object LicenseChecker {
    /**
     * Rules a licence service would issue. This build reaches no such service, so there are none
     * and the licence tier's own features apply.
     */
    val rules: StateFlow<LicenseRules?> = MutableStateFlow<LicenseRules?>(null).asStateFlow()

    /** The features allowed until [expiresAt] (epoch millis) when set. */
    data class LicenseRules(val features: Set<Feature>, val expiresAt: Long? = null) {
        fun allows(feature: Feature): Boolean = feature in features
    }

    fun rulesFor(license: License, rules: LicenseRules?): LicenseRules =
        rules ?: LicenseRules(license.tier.features, license.expiresAt)

    /** [rules] while they last; once expired, only the first tier's features. */
    fun resolve(rules: LicenseRules): LicenseRules {
        val expiresAt = rules.expiresAt ?: return rules
        return if (expiresAt > System.currentTimeMillis()) rules else LicenseRules(LicenseTier.entries.first().features)
    }
}
