package app.plugins

import app.plugins.PluginRepository.ManifestResult

/** Serialises install bookkeeping and builds the summary posted after a catalog load. */
object InstallLock {
    /** Installed versions by id, and whether a warning is already showing. */
    data class Snapshot(val installed: Map<String, String>, val busy: Boolean)

    private val monitor = Any()

    @Volatile
    private var busy = false

    fun lock(): Any = monitor

    fun snapshot(): Snapshot =
        Snapshot(PluginStore.installed().plugins.mapValues { it.value.version }, busy)

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    /** The summary to post for [result], or null when there is nothing to say. */
    fun prepare(result: ManifestResult.Loaded, force: Boolean, snapshot: Snapshot): Pair<String, StatusType>? {
        // A warning already posted is not posted again
        if (snapshot.busy && !force) return null
        val catalog = result.manifest.plugins
        val offered = catalog.map { it.id }.toSet()
        val missing = snapshot.installed.keys.filter { it !in offered }
        if (missing.isNotEmpty()) {
            val names = missing.map { PluginStore.installedEntry(it)?.name ?: it }
            return "${names.joinToString(", ")} no longer offered" to StatusType.WARNING
        }
        val updates = PluginListSync.updatesIn(catalog, snapshot.installed::get)
        if (updates.isNotEmpty()) return "${updates.size} plugin update(s) available" to StatusType.INFO
        return if (force) "All plugins are up to date" to StatusType.INFO else null
    }
}
