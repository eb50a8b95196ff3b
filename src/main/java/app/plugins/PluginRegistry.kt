/*
 * The registry keeps the discovered plugin descriptors, the saved enabled and turned-off id sets,
 * and a cache of live plugin objects, and publishes them through state flows. Reloading takes
 * three steps: nextGeneration prunes the cache and returns a generation, loadSnapshot discovers
 * plugins for it, and applySnapshot commits the result only if the cache accepts that generation.
 * initialize sets the context, and until then getPluginInstance returns null. Enable, disable,
 * uninstall and snapshot changes end by calling refreshActivePlugins, which rebuilds the active
 * list, starts eager plugins and resyncs MCP tools.
 */
package app.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.plugin.api.PluginCapability
import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Shared plugin state; every change to the plugin list, the enabled set and pendingEnable happens
 * inside synchronized(instances).
 */
object PluginRegistry : PluginManager {
    /**
     * Volatile because findPlugin reads it without the lock; writers replace the whole list
     * instead of mutating it.
     */
    @Volatile
    private var plugins: List<PluginDescriptor> = emptyList()
    private val _plugins = MutableStateFlow(emptyList<PluginDescriptor>())
    val pluginsFlow = _plugins.asStateFlow()

    /**
     * Saved copy of the enabled ids; _enabled holds the live set and each change is written back
     * here.
     */
    val enabledStore = ConfigStore<Set<String>>(
        "enabled_plugins.json",
        SetSerializer(String.serializer()),
        emptySet()
    )

    /**
     * Ids removed by disable, including dependents removed with them; enable clears the mark for
     * every id it enables.
     */
    val turnedOffStore = ConfigStore<Set<String>>(
        "turned_off_plugins.json",
        SetSerializer(String.serializer()),
        emptySet()
    )

    private val _enabled = MutableStateFlow<Set<String>>(emptySet())
    val enabledFlow = _enabled.asStateFlow()

    /**
     * Descriptors whose id is enabled, in the order of plugins; only refreshActivePlugins sets it,
     * and it is not filtered by isDisabled.
     */
    private val _enabledPlugins = MutableStateFlow(emptyList<PluginDescriptor>())
    val enabledPluginsFlow = _enabledPlugins.asStateFlow()

    private val instances = PluginInstanceCache("PluginRegistry")
    /**
     * Classpath plugin ids from the last committed snapshot.
     */
    private var pluginIds: Set<String> = emptySet()
    /**
     * Enable requests made while instances.isStale() is true. applySnapshot replays them in
     * insertion order, and a repeated id is kept once.
     */
    private val pendingEnable = LinkedHashSet<String>()
    /**
     * Volatile because getPluginInstance reads it outside the lock.
     */
    @Volatile
    private var context: PluginContext? = null
    private val mcpStore = McpToolRegistry("PluginRegistry")
    val mcpToolsFlow = mcpStore.toolsState

    fun setMcpToolPrefixProvider(provider: () -> String) = mcpStore.setPrefixProvider(provider)

    /**
     * Runs under the lock, so the new tool list and the resync cannot interleave with enable or
     * disable.
     */
    fun updateMcpTools(newTools: List<McpTool>) {
        synchronized(instances) {
            mcpStore.setTools(newTools)
            syncMcpTools()
        }
    }

    /**
     * Unlike setFilterEnabled, this does not call refresh itself.
     */
    fun setPluginFilter(predicate: (PluginDescriptor) -> Boolean) = stateManager.setFilter(predicate)

    /**
     * The descriptor passed is null for an id not in the current list.
     */
    fun isDisabled(pluginId: String): Boolean =
        stateManager.isHeldBack(pluginId, findPlugin(pluginId))

    /**
     * Must stay declared before stateFlow and versionFlow, because object properties are
     * initialized in declaration order and their initializers read it.
     */
    private val stateManager = PluginStateStore()

    fun setFilterEnabled(enabled: Boolean) {
        if (stateManager.setFilterEnabled(enabled)) {
            refresh()
        }
    }

    private val stateFlow: StateFlow<PluginState> = stateManager.state

    val stateFlowValue: StateFlow<PluginState>
        get() = stateFlow

    fun updateState(state: PluginState) {
        if (stateManager.setState(state)) {
            refresh()
        }
    }

    fun getDisabledReason(pluginId: String): String? =
        stateManager.getDisabledReason(pluginId)

    /**
     * Disposes cached instances that are now held back before the active list is rebuilt; the
     * generation is bumped after the lock is released, so versionFlow changes only once the state
     * is consistent.
     */
    fun refresh() {
        synchronized(instances) {
            instances.disposeMatching(::isDisabled)
            refreshActivePlugins()
        }
        stateManager.bumpGeneration()
    }

    private val versionFlow: StateFlow<Int> = stateManager.generation

    val versionFlowValue: StateFlow<Int>
        get() = versionFlow

    /**
     * If discovery returns null, nothing is applied and the current plugins stay.
     */
    fun reloadPending() {
        val generation = nextGeneration()
        val result = loadSnapshot(generation) ?: return
        applySnapshot(result)
    }

    /**
     * Returns the generation from pruneMatching, after dropping cached instances whose id is not a
     * classpath id of the last snapshot.
     */
    fun nextGeneration(): Long {
        return synchronized(instances) {
            instances.pruneMatching { it !in pluginIds }.also { syncMcpTools() }
        }
    }

    fun loadSnapshot(generation: Long): PluginLoadResult? = PluginDiscovery.discover(generation)

    fun applySnapshot(result: PluginLoadResult) {
        synchronized(instances) {
            // A generation the cache rejects is dropped, so a slower, older discovery cannot
            // overwrite a newer result.
            if (!instances.commitVersion(result.getGeneration())) return
            // Only classpath plugin ids are kept; nextGeneration prunes cached entries whose id is
            // not in this set.
            pluginIds = result.getClasspathPlugins().map { it.id }.toSet()
            plugins = result.merge(PluginStore::isValid)
            _plugins.value = plugins

            // The queue is copied and cleared before the replay, so enable works on a stable list;
            // each id still goes through dependency resolution, e.g. a queue of a then b calls
            // enable(a) and then enable(b).
            pendingEnable.toList().also { pendingEnable.clear() }.forEach { enable(it) }
            refreshActivePlugins()
        }
    }

    fun reload() {
        reloadPending()
    }

    fun initialize(context: PluginContext, snapshot: PluginLoadResult?) {
        synchronized(instances) {
            this.context = context
            _enabled.value = enabledStore.load()
            turnedOffStore.load()
        }
        if (snapshot != null) applySnapshot(snapshot) else reloadPending()
        synchronized(instances) {
            val currentEnabled = enabledStore.load()
            // While the cache is stale, dependency resolution is skipped and the saved set is used
            // as it is.
            val resolved = if (instances.isStale()) currentEnabled else {
                DependencyResolver(plugins).resolveEnabled(
                    enabledIds = currentEnabled,
                    installedIds = PluginRepository.installedIds.value
                )
            }
            _enabled.value = resolved
            // The set is saved only when resolution changed it.
            if (resolved != currentEnabled) enabledStore.save(resolved)
            refreshActivePlugins()
        }
        AppLogger.i("PluginRegistry", "initialized with ${plugins.size} plugins, ${_enabled.value.size} enabled")
    }

    override fun isEnabled(pluginId: String): Boolean = pluginId in _enabled.value && !isDisabled(pluginId)

    fun findPlugin(pluginId: String): PluginDescriptor? = plugins.find { it.id == pluginId }

    fun findCapabilityProvider(capability: PluginCapability): String? {
        // Returns the first match in the order of the active list.
        return _enabledPlugins.value.find { hasCapability(it, capability) && !isDisabled(it.id) }?.id
    }

    fun enable(pluginId: String) {
        synchronized(instances) {
            if (instances.isStale()) {
                pendingEnable.add(pluginId)
                return@synchronized
            }
            findPlugin(pluginId) ?: return
            // A new set is built and then assigned, so the flow emits a fresh value instead of
            // having its set changed in place.
            val current = _enabled.value.toMutableSet()
            current.remove(pluginId)
            DependencyResolver(plugins).addWithDependencies(pluginId, current)
            // Tracked only when the id was not already enabled.
            if (pluginId !in _enabled.value) AnalyticsTracker.track("plugin_enabled", mapOf("plugin" to pluginId))
            _enabled.value = current
            enabledStore.save(current)
            // Dependencies pulled in by enabling also lose their turned-off mark.
            val turnedOff = current.intersect(turnedOffStore.value)
            if (turnedOff.isNotEmpty()) turnedOffStore.save(turnedOffStore.value - turnedOff)
            refreshActivePlugins()
        }
    }

    fun disable(pluginId: String) {
        synchronized(instances) {
            pendingEnable.remove(pluginId)
            // An id that is neither installed nor enabled is ignored.
            if (findPlugin(pluginId) == null && pluginId !in _enabled.value) return
            val current = _enabled.value.toMutableSet()
            if (pluginId in current) AnalyticsTracker.track("plugin_disabled", mapOf("plugin" to pluginId))
            val resolver = DependencyResolver(plugins)
            // Dependents go as well: if b depends on a, disable(a) removes both a and b.
            val toRemove = resolver.dependentsOf(pluginId, current) + pluginId
            // Queued enables whose resolved set would include the disabled id are dropped, so a
            // later replay cannot bring it back.
            pendingEnable.removeAll { candidateId ->
                resolver.resolveEnabled(setOf(candidateId)).contains(pluginId)
            }
            toRemove.forEach { current.remove(it); instances.disposeById(it) }
            _enabled.value = current
            enabledStore.save(current)
            // Every removed id is marked turned off, not only the one requested.
            turnedOffStore.save(turnedOffStore.value + toRemove)
            refreshActivePlugins()
        }
    }

    fun isTurnedOff(pluginId: String): Boolean = pluginId in turnedOffStore.value

    /**
     * The descriptor is removed before storage removal and again afterwards, because the lock is
     * released during removeStored and a snapshot applied in between may have restored it; if
     * removal fails, the id stays off the list until the next snapshot.
     */
    fun uninstall(pluginId: String): Boolean {
        synchronized(instances) {
            if (pluginId in _enabled.value) disable(pluginId)
            pendingEnable.remove(pluginId)
            plugins = plugins.filter { it.id != pluginId }
            _plugins.value = plugins
        }
        val removed = PluginStore.removeStored(pluginId)
        synchronized(instances) {
            if (removed) {
                plugins = plugins.filter { it.id != pluginId }
                _plugins.value = plugins
                InstalledIds.remove(pluginId)
                if (pluginId in turnedOffStore.value) turnedOffStore.save(turnedOffStore.value - pluginId)
            }
            refreshActivePlugins()
        }
        AppLogger.i("PluginRegistry", "uninstalled plugin: $pluginId (success=$removed)")
        return removed
    }

    fun getPluginValue(pluginId: String): Any? = getPluginInstance(pluginId)?.value

    fun getPluginInstance(pluginId: String): PluginInstance? {
        val ctx = context ?: return null
        // Lock-free fast path: a cached object is reused only while the plugin is enabled and the
        // current descriptor is the same object, so a reloaded descriptor forces a new instance.
        instances.findInstance(pluginId)?.let { (desc, value) ->
            if (isEnabled(pluginId) && findPlugin(pluginId) === desc) {
                return PluginInstance(desc, value, ctx)
            }
        }
        return createInstance(pluginId)
    }

    private fun createInstance(pluginId: String): PluginInstance? {
        // Enablement, context and descriptor are checked again under the lock, because they may
        // have changed since the fast path.
        synchronized(instances) {
            if (!isEnabled(pluginId)) return null
            val ctx = context ?: return null
            val desc = findPlugin(pluginId) ?: return null
            val value = instances.getOrCreate(desc, ctx) ?: return null
            return PluginInstance(desc, value, ctx)
        }
    }

    fun getFeatureComposable(
        pluginId: String,
        contentKey: String,
        input: Any?,
        modifier: Modifier
    ): (@Composable () -> Unit)? {
        val instance = getPluginInstance(pluginId) ?: return null
        // Returns null when there is no instance or the descriptor has no content for this key.
        val content = instance.descriptor.featureContent(contentKey, instance.value, instance.context, input, modifier) ?: return null
        return {
            PluginContentHost(instance.value) {
                content()
            }
        }
    }

    /**
     * Clears the context, the cached instances and the tools, but keeps the descriptor list and
     * the enabled set.
     */
    fun reset() {
        synchronized(instances) {
            context = null
            instances.disposeAll()
            mcpStore.reset()
            PluginDiscovery.nextGeneration()
            PluginRepository.clear()
        }
    }

    /**
     * Callers hold the lock; getPluginValue may enter createInstance, which takes the same lock
     * again, and this works because synchronized is reentrant.
     */
    private fun refreshActivePlugins() {
        val enabled = _enabled.value
        val active = plugins.filter { it.id in enabled }
        // Plugins marked startOnEnable are created right away rather than on first use.
        active.filter { it.startOnEnable }.forEach { getPluginValue(it.id) }
        _enabledPlugins.value = active
        syncMcpTools()
    }

    private fun syncMcpTools() {
        // While the cache is stale, tools are refreshed with a null context; held-back plugins are
        // always excluded.
        val ctx = if (instances.isStale()) null else context
        mcpStore.refreshTools(ctx, _enabledPlugins.value.filterNot { isDisabled(it.id) })
    }
}
