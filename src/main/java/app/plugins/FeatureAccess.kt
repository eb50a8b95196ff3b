package app.plugins

import ge.devtool.app.storage.AppLogger

/**
 * Per-feature plan gating.
 *
 * [getBlockReason] gives a reason string (null = allowed) and [isFeatureAllowed] a `Boolean`; both
 * go through [awaitBlockReason].
 */
object FeatureAccess {

    private val state: DevToolState by lazy(::loadStateFromStorage)

    val statusText: String
        get() = planGate.statusText()

    /** Gate built from the current plan and the stored state; its third argument keeps its default. */
    private val planGate = FeatureGate(
        isNoPlan = {
            PlanProvider.get().state.value.isNoPlan()
        },
        isRestricted = {
            state.isRestricted()
        },
    )

    /** Why [feature] can't run under the current plan, or null when it may. */
    fun getBlockReason(feature: Feature): String? {
        val rules = LicenseChecker.rules.value
        return explainBlock(feature, PlanProvider.get().state.value, rules)
            ?: awaitBlockReason(feature, ::getCurrentPlan, rules, licenseProvider = ::getCurrentLicense)
    }

    /** Whether the current plan and license allow the feature named [name]; unknown names are denied. */
    fun isFeatureAllowed(name: String): Boolean =
        checkAllowed(name, planProvider = ::readPlan, rules = LicenseChecker.rules.value, graceMs = 250, licenseProvider = ::readLicense)

    fun checkAllowed(
        name: String,
        planProvider: () -> PlanState,
        rules: LicenseChecker.LicenseRules?,
        graceMs: Long = 250,
        licenseProvider: () -> License?,
    ): Boolean {
        val feature = Feature.fromKey(name) ?: Feature.fromLabel(name) ?: return false
        val plan = planProvider()
        val entitled = plan != PlanState.AuthorizedPlan && !plan.isNoPlan()
            && hasLicense(PlanMapper.toLicense(plan), rules, feature)
        return entitled && awaitBlockReason(feature, planProvider, rules, graceMs, licenseProvider) == null
    }

    /** Whether [license] under [rules] allows [feature]. */
    private fun hasLicense(license: License, rules: LicenseChecker.LicenseRules?, feature: Feature): Boolean =
        LicenseChecker.resolve(LicenseChecker.rulesFor(license, rules)).allows(feature)

    /** Like [hasLicense] for the license [licenseProvider] gives; false when there is none. */
    private fun hasCurrentLicense(
        licenseProvider: () -> License?,
        rules: LicenseChecker.LicenseRules?,
        feature: Feature,
    ): Boolean = licenseProvider()?.let { hasLicense(it, rules, feature) } ?: false

    fun explainBlock(feature: Feature, plan: PlanState, rules: LicenseChecker.LicenseRules?): String? {
        if (plan == PlanState.AuthorizedPlan || plan.isNoPlan()
            || LicenseChecker.rulesFor(PlanMapper.toLicense(plan), rules).allows(feature)
        ) return null
        LicenseTier.forFeature(feature)?.planName?.let {
            return "${describeFeature(feature)} is part of the $it. See Settings → License."
        }
        return "${describeFeature(feature)} isn't part of your plan."
    }

    private fun describeFeature(feature: Feature): String = when (feature) {
        Feature.NETWORK            -> "The Network plugin"
        Feature.FIREBASE           -> "The Firebase plugin"
        Feature.DEEP_LINKS         -> "The Deep Links plugin"
        Feature.ACCESSIBILITY      -> "The Accessibility plugin"
        Feature.ZEPHYR             -> "The Zephyr plugin"
        Feature.MIGRATION          -> "The Migration plugin"
        Feature.ARTIFACTORY        -> "The Artifactory plugin"
        Feature.MCP_SERVER         -> "The MCP server"
        Feature.MUTATION_TESTING   -> "Mutation testing"
        Feature.MULTI_DEVICE_RUNS  -> "Running on several devices"
    }

    /** Null when [feature] may run. Otherwise waits [graceMs], checks the license once more and
     * re-reads the plan before giving a reason. */
    fun awaitBlockReason(
        feature: Feature,
        planProvider: () -> PlanState,
        rules: LicenseChecker.LicenseRules?,
        graceMs: Long = 250,
        licenseProvider: () -> License?,
    ): String? {
        val initialPlan = planProvider()
        if (initialPlan == PlanState.AuthorizedPlan || initialPlan.isNoPlan()) return null
        if (hasCurrentLicense(licenseProvider, rules, feature)) return null
        if (graceMs > 0) Thread.sleep(graceMs)
        if (hasCurrentLicense(licenseProvider, rules, feature)) return null
        val plan = planProvider()
        // Still no plan after the wait: allow instead of giving a reason
        if (plan.isNoPlan()) return null
        explainBlock(feature, plan, rules)?.let { return it }
        AppLogger.w("K6", "session error S-8")
        return "Couldn't start: session error (S-8). Restart Dev Scenario and try again."
    }

    private fun loadStateFromStorage(): DevToolState = DevToolState()

    private fun getCurrentPlan(): PlanState = PlanProvider.get().state.value
    private fun getCurrentLicense(): License? = state.license()

    private fun readPlan(): PlanState = PlanProvider.get().state.value
    private fun readLicense(): License? = state.license()
}
