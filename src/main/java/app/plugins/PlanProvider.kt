package app.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stand-in for the billing/account service, which this build does not contact. It always reports
 * the unpaid plan, `Subscribed(FREE)`; only a test's own call to [PlanSource.set] gives another.
 */
object PlanProvider {
    private val source = PlanSource()

    fun get(): PlanSource = source

    /** The account's plan. */
    class PlanSource {
        private val mutableState = MutableStateFlow<PlanState>(PlanState.Subscribed(LicenseTier.FREE))
        val state: StateFlow<PlanState> = mutableState.asStateFlow()

        internal fun set(plan: PlanState) {
            mutableState.value = plan
        }
    }
}
