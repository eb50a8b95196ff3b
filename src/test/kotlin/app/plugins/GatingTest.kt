/*
 * Checks plan gating in FeatureAccess and the text TrialSummary builds. Plans come from PlanState
 * values and licenses from suppliers. Both tests change global state, the PlanProvider plan and
 * the trial flag, and put it back in finally so later tests see a free plan and the trial
 * disabled.
 */
package app.plugins

import kotlin.test.*
import org.junit.jupiter.api.Test

class GatingTest {
    private val free = PlanState.Subscribed(LicenseTier.FREE)
    private val pro = PlanState.Subscribed(LicenseTier.PRO)
    private val freeLicense = { License(LicenseTier.FREE) }
    /**
     * The block text expected for Firebase under a free subscription.
     */
    private val firebase = "The Firebase plugin is part of the Pro plan. See Settings → License."

    @Test
    fun `plan gating explains, checks, waits and reports its status`() {
        val fa = FeatureAccess
        // Network is open on the free tier, so there is nothing to explain.
        assertNull(fa.explainBlock(Feature.NETWORK, free, null))
        assertEquals(firebase, fa.explainBlock(Feature.FIREBASE, free, null))
        // Neither NoPlan nor AuthorizedPlan gets an explanation, even for a Pro feature.
        assertNull(fa.explainBlock(Feature.FIREBASE, PlanState.NoPlan, null))
        assertNull(fa.explainBlock(Feature.FIREBASE, PlanState.AuthorizedPlan, null))
        // Rules that list FIREBASE lift its block on a free plan.
        assertNull(fa.explainBlock(Feature.FIREBASE, free, LicenseChecker.LicenseRules(setOf(Feature.FIREBASE))))

        assertTrue(fa.checkAllowed("network", { free }, null, 0, freeLicense))
        assertTrue(fa.checkAllowed("AI Assistant", { pro }, null, 0) { License(LicenseTier.PRO) })
        // A Pro license does not unlock Firebase while the plan itself is free.
        assertFalse(fa.checkAllowed("firebase", { free }, null, 0) { License(LicenseTier.PRO) })
        assertFalse(fa.checkAllowed("network", { PlanState.NoPlan }, null, 0, freeLicense))
        // A name that matches no feature is refused.
        assertFalse(fa.checkAllowed("nope", { free }, null, 0, freeLicense))
        val expired = PlanState.Subscribed(LicenseTier.PRO, expiresAt = 1)
        // A Pro subscription and license both set to expire at 1 are refused Firebase.
        assertFalse(fa.checkAllowed("firebase", { expired }, null, 0) { License(LicenseTier.PRO, 1) })

        assertEquals(firebase, fa.awaitBlockReason(Feature.FIREBASE, { free }, null, 0, freeLicense))
        assertNull(fa.awaitBlockReason(Feature.FIREBASE, { free }, null, 0) { License(LicenseTier.PRO) })
        var calls = 0
        // The plan supplier is called more than once. Here the plan turns from free into NoPlan,
        // and no reason is reported.
        assertNull(fa.awaitBlockReason(Feature.FIREBASE, { if (calls++ == 0) free else PlanState.NoPlan }, null, 0, freeLicense))
        calls = 0
        // When the plan turns from free into Pro between calls, the result is a session error
        // instead of the plan block.
        assertEquals(
            "Couldn't start: session error (S-8). Restart Dev Scenario and try again.",
            fa.awaitBlockReason(Feature.FIREBASE, { if (calls++ == 0) free else pro }, null, 0, freeLicense),
        )

        // statusText follows the plan PlanProvider currently holds, as the switch to NoPlan below
        // shows.
        assertEquals("Active", fa.statusText)
        assertEquals(firebase, fa.getBlockReason(Feature.FIREBASE))
        assertTrue(fa.isFeatureAllowed("network"))
        try {
            PlanProvider.get().set(PlanState.NoPlan)
            assertEquals("No plan", fa.statusText)
        } finally {
            PlanProvider.get().set(free)
        }
    }

    @Test
    fun `the trial summary names the plan a feature needs and what the trial adds`() {
        // Disabled, the trial gives no summary even for a Pro feature.
        assertNull(TrialSummary.summaryFor("firebase"))
        try {
            TrialSummary.setEnabled(true)
            assertEquals("Pro plan", TrialSummary.summaryFor("firebase"))
            // Free features get no summary, and neither do unknown names.
            assertNull(TrialSummary.summaryFor("network"))
            assertNull(TrialSummary.summaryFor("nope"))
        } finally {
            TrialSummary.setEnabled(false)
        }
        assertEquals(
            "After the trial, the Free plan includes Network, Deep Links and Accessibility; " +
                "the Pro plan adds Firebase, Zephyr, Migration, Artifactory and AI Assistant.",
            TrialSummary.describeTrial(),
        )
    }
}
