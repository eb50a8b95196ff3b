package app.plugins

/** The account's plan as the account service reports it. */
sealed interface PlanState {
    object NoPlan : PlanState
    object AuthorizedPlan : PlanState
    data class Subscribed(val tier: LicenseTier, val expiresAt: Long? = null) : PlanState

    fun isNoPlan(): Boolean = this == NoPlan
}

/** Maps a plan to the licence it grants. */
object PlanMapper {
    fun toLicense(plan: PlanState): License = when (plan) {
        is PlanState.Subscribed -> License(plan.tier, plan.expiresAt)
        PlanState.AuthorizedPlan -> License(LicenseTier.entries.last())
        PlanState.NoPlan -> License(LicenseTier.entries.first())
    }
}
