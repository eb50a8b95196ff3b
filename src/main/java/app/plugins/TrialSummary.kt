/*
 * Holds an on/off trial flag as a StateFlow and builds trial wording from LicenseTier and Feature.
 * summaryFor names the tier that grants a feature, but only while the trial is on and that tier is
 * not the first entry. describeTrial compares the first tier with the first larger one.
 */
package app.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TrialSummary {
	
	private val enabledState = MutableStateFlow(false)
	
	val enabled: StateFlow<Boolean> = enabledState.asStateFlow()
	
	fun setEnabled(value: Boolean) {
		enabledState.value = value
	}
	
	fun summaryFor(
		featureId: String,
		trialEnabled: Boolean = enabledState.value,
	): String? {
		// trialEnabled defaults to the flag's value at call time, so a caller that collects
		// enabled can pass the collected value instead.
		if (!trialEnabled) return null
		val feature = Feature.fromKey(featureId) ?: return null
		// A feature granted by the first tier gives null, because no trial tier is involved.
		val tier = trialTier(feature) ?: return null
		return tier.displayName()
	}
	
	fun describeTrial(label: (Feature) -> String = ::label): String {
		val base = LicenseTier.entries.first()
		// If no tier has more features than the first, the result is an empty string.
		val trial = LicenseTier.entries.firstOrNull { it.features.size > base.features.size }
			?: return ""
		
		val includedNow = joinWithAnd(
			Feature.entries.filter { it in base.features }
				.map { label(it) })
		val added = joinWithAnd(
			Feature.entries.filter { it in trial.features && it !in base.features }
				.map { label(it) })
		
		// With Network and Firebase in the base tier and Zephyr added by the trial tier, this
		// reads "includes Network and Firebase; the … adds Zephyr."
		return "After the trial, the ${base.displayName()} includes $includedNow; " +
			"the ${trial.displayName()} adds $added."
	}
	
	fun label(feature: Feature): String = when (feature) {
		Feature.NETWORK -> "Network"
		Feature.FIREBASE -> "Firebase"
		Feature.DEEP_LINKS -> "Deep Links"
		Feature.ACCESSIBILITY -> "Accessibility"
		Feature.ZEPHYR -> "Zephyr"
		Feature.MIGRATION -> "Migration"
		Feature.ARTIFACTORY -> "Artifactory"
		Feature.MCP_SERVER -> "AI Assistant"
		Feature.MUTATION_TESTING -> "mutation testing"
		Feature.MULTI_DEVICE_RUNS -> "multi-device runs"
	}
	
	// Joins as "a, b and c"; fewer than two items use the default separator.
	private fun joinWithAnd(items: List<String>): String =
		if (items.size < 2) items.joinToString()
		else items.dropLast(1).joinToString(", ") + " and " + items.last()
	
	private fun trialTier(feature: Feature): LicenseTier? {
		val tier = LicenseTier.forFeature(feature) ?: return null
		val base = LicenseTier.entries.first()
		return tier.takeIf { it != base }
	}
}
