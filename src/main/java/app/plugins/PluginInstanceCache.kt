package app.plugins

import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger

/**
 * Thread-safe owner of plugin instances. It calls two plugin callbacks:
 * [PluginDescriptor.createViewModel] (lazily, on demand) and [PluginDescriptor.dispose]
 * (on prune/dispose). Both are guarded, so a misbehaving plugin cannot throw into the cache.
 *
 * The cache keeps a version baseline. While [versionSupplier] reports a different
 * generation than the last one committed through [commitVersion], [isStale] is true
 * and [getOrCreate] hands out nothing.
 */
class PluginInstanceCache(
    private val tag: String,
    private val generationSupplier: () -> Long = { PluginDiscovery.nextGeneration() },
    private val versionSupplier: () -> Long = { PluginDiscovery.currentGeneration() },
) {
    private class CachedInstance(val descriptor: PluginDescriptor, val instance: Any)
    private val instances = mutableMapOf<String, CachedInstance>()
    // Copy for the unsynchronized read path [findInstance]. The synchronized mutators
    // below republish it on every map change.
    @Volatile private var snapshot: Map<String, CachedInstance> = emptyMap()
    // Negative cache: a plugin whose factory has failed is not retried until the next prune.
    private val failedIds = mutableSetOf<String>()
    // Version the cached map was last committed with; starts at zero until [commitVersion] runs.
    private var lastVersion: Long = 0L

    /**
     * Descriptor + instance lookup by plugin [id] that does not take the cache monitor.
     * It reads the published snapshot, so an entry being disposed is already missing.
     */
    fun findInstance(id: String): Pair<PluginDescriptor, Any>? =
        snapshot[id]?.let { it.descriptor to it.instance }

    /**
     * Returns true if the current generation from [versionSupplier] differs from the
     * last committed version.
     */
    @Synchronized
    fun isStale(): Boolean = versionSupplier() != lastVersion

    /**
     * Returns this plugin's single lazily-created instance, building and publishing
     * it on first use. Null when the cache is stale, when creation failed before, or
     * when `createViewModel()` just threw or returned null.
     */
    @Synchronized
    fun getOrCreate(descriptor: PluginDescriptor, context: PluginContext): Any? {
        // Checked before the cache lookup, so even an already-built instance is withheld until
        // commitVersion catches up with the live generation.
        if (isStale()) return null
        instances[descriptor.id]?.let { return it.instance }
        // A recorded failure suppresses retries; only pruneMatching clears this set.
        if (descriptor.id in failedIds) return null
        val instance = SafeLoader.guard(tag, "createViewModel for ${descriptor.id}") {
            descriptor.createViewModel(context)
        } ?: run {
            // Both a thrown factory and a null result land here, so each failing plugin is
            // attempted once per prune.
            failedIds += descriptor.id
            return null
        }
        instances[descriptor.id] = CachedInstance(descriptor, instance)
        // Publishes a fresh copy rather than the live map, so findInstance never observes a map
        // that is being mutated.
        snapshot = instances.toMap()
        return instance
    }

    /**
     * Disposes every cached instance whose id [predicate] matches, resets the
     * failed-instance negative cache and returns the generation from
     * [generationSupplier], to be passed back to [commitVersion].
     */
    @Synchronized
    fun pruneMatching(predicate: (String) -> Boolean): Long {
        // Disposal runs before the generation is fetched, so the returned value postdates every
        // removal made here.
        disposeMatching(predicate)
        failedIds.clear()
        // If another generation starts before the caller commits this value, commitVersion rejects
        // it and the cache stays stale.
        return generationSupplier()
    }

    /**
     * Advances the version baseline [isStale] compares against to [version], but
     * only if [version] is still the live generation ([versionSupplier]).
     * Returns whether [version] was committed.
     */
    @Synchronized
    fun commitVersion(version: Long): Boolean {
        if (version != versionSupplier()) return false
        lastVersion = version
        return true
    }

    /**
     * Disposes and removes every cached instance whose id [predicate] matches, leaving
     * the rest untouched.
     */
    @Synchronized
    fun disposeMatching(predicate: (String) -> Boolean) {
        // Collected into a separate list first, because removing entries while iterating the live
        // key set would fail.
        val victims = instances.keys.filter(predicate)
        // Route reads of the dying ids away from the instances before closing them,
        // so a concurrent findInstance can only miss.
        snapshot = instances.filterKeys { it !in victims }
        for (id in victims) {
            val cached = instances.remove(id) ?: continue
            // Catches anything the guard lets through, so one failing dispose does not stop the
            // remaining victims from being removed.
            runCatching {
                SafeLoader.guard(tag, "dispose for $id") {
                    cached.descriptor.dispose(cached.instance)
                }
            }.onFailure { AppLogger.e(tag, "dispose failed for $id", it) }
        }
    }

    /** Disposes and removes one cached plugin's instance, if any. */
    fun disposeById(id: String) = disposeMatching { it == id }

    /** Disposes every cached instance and empties the cache. */
    fun disposeAll() = disposeMatching { true }
}
