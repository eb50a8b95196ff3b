package app.plugins

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

fun combinedEnabledFlow(vm: PluginRegistry, enabledCheck: () -> Boolean): Flow<Boolean> {
    // combine emits only after each source has emitted once. It re-runs enabledCheck on any
    // emission and ignores the values, so repeats are dropped.
    return combine(vm.enabledFlow, vm.versionFlowValue, PluginRepository.pluginIdsFlow) { _, _, _ ->
        enabledCheck()
    }.distinctUntilChanged()
}

fun isEnabledFlow(vm: PluginRegistry, id: String): Flow<Boolean> {
    return combinedEnabledFlow(vm) { vm.isEnabled(id) }
}
