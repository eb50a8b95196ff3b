/*
 * Builds Boolean flows that re-run an enabled check whenever the registry's enabled or version
 * flow, or the repository's plugin ids, emit, passing on only changed results.
 */
package app.plugins

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

fun combinedEnabledFlow(registry: PluginRegistry, enabledCheck: () -> Boolean): Flow<Boolean> {
    return combine(registry.enabledFlow, registry.versionFlowValue, PluginRepository.pluginIdsFlow) { _, _, _ ->
        enabledCheck()
    }.distinctUntilChanged()
}

fun isEnabledFlow(registry: PluginRegistry, id: String): Flow<Boolean> {
    return combinedEnabledFlow(registry) { registry.isEnabled(id) }
}
