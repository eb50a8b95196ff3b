/*
 * Keeps plugin enable state, a filter-mode flag, a custom predicate and a generation counter, and
 * answers per-id questions from them. setState and setFilterEnabled report whether the value
 * actually changed. isDisabled and getDisabledReason first parse the id with PluginId.from.
 * isHeldBack combines this store's state with PluginRepository's plugin id flow.
 */
package app.plugins

import ge.devtool.app.plugin.api.PluginDescriptor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class PluginStateStore {
    /**
     * The default predicate holds nothing back until setFilter replaces it. It is volatile so that
     * a replacement is visible across threads.
     */
    @Volatile
    private var filterPredicate: (PluginDescriptor) -> Boolean = { false }
    private val _state = MutableStateFlow(PluginState.initial())
    val state: StateFlow<PluginState> = _state.asStateFlow()
    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation.asStateFlow()

    fun setFilter(filter: (PluginDescriptor) -> Boolean) {
        filterPredicate = filter
    }

    @Volatile
    private var filterEnabled = false

    /** 仅在状态变化时写入，返回是否有变化。 */
    fun setState(newState: PluginState): Boolean {
        // The comparison uses equals, so an equal but distinct state is not written and returns
        // false.
        if (_state.value == newState) return false
        _state.value = newState
        return true
    }

    fun setFilterEnabled(enabled: Boolean): Boolean {
        val changed = filterEnabled != enabled
        if (changed) {
            filterEnabled = enabled
        }
        return changed
    }

    fun bumpGeneration() {
        // update applies the increment atomically, so concurrent bumps are not lost.
        _generation.update { it + 1 }
    }

    fun isDisabled(pluginId: String): Boolean {
        // An id that PluginId.from rejects counts as not disabled.
        val parsedId = PluginId.from(pluginId) ?: return false
        return !_state.value.isEnabled(parsedId)
    }

    fun getDisabledReason(pluginId: String): String? {
        val parsedId = PluginId.from(pluginId) ?: return null
        // A reason is looked up only for disabled ids. Enabled or unparseable ids give null.
        if (!isDisabled(pluginId)) return null
        return PluginDisabledReason.forId(parsedId)?.value
    }

    /**
     * Whether [pluginId] is held back from loading. The first true check wins, in this order: filter
     * mode, disabled, files being changed by the repository, then the predicate. A predicate that
     * throws means not held back.
     */
    fun isHeldBack(pluginId: String, descriptor: PluginDescriptor?): Boolean {
        if (filterEnabled) return true
        if (isDisabled(pluginId)) return true
        if (PluginRepository.pluginIdsFlow.value.contains(pluginId)) return true
        if (descriptor != null) {
            // runCatching catches every Throwable here, so any throw from the predicate reads as
            // false.
            return runCatching { filterPredicate(descriptor) }.getOrDefault(false)
        }
        return false
    }
}
