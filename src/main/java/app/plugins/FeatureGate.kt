package app.plugins

/** The plan status shown to the user. */
class FeatureGate(
    private val isNoPlan: () -> Boolean,
    private val isRestricted: () -> Boolean,
) {
    fun statusText(): String = when {
        isNoPlan() -> "No plan"
        isRestricted() -> "Restricted"
        else -> "Active"
    }
}
