package app.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Turns the raw catalog into the list the marketplace shows. */
object PluginListMapper {
    /** One entry per id (its newest version), sorted by name. */
    fun map(list: List<PluginInfo>): List<PluginInfo> =
        list.groupBy { it.id }.values
            .map { entries -> entries.reduce { a, b -> if (VersionComparator.isNewer(b.version, a.version)) b else a } }
            .sortedBy { it.name }
}

/** Keeps the last catalog list and the installed ids it offers an update for. */
object PluginListSync {
    @Volatile
    private var list: List<PluginInfo> = emptyList()
    private val _updates = MutableStateFlow(emptySet<String>())
    val updates: StateFlow<Set<String>> = _updates.asStateFlow()

    fun sync(list: List<PluginInfo>) {
        this.list = list
        refresh()
    }

    fun refresh() {
        _updates.value = updatesIn(list, PluginStore::installedVersion)
    }

    /** Ids in [catalog] whose version is newer than the [installed] one. */
    fun updatesIn(catalog: List<PluginInfo>, installed: (String) -> String?): Set<String> =
        catalog.filter { info ->
            installed(info.id)?.let { VersionComparator.isNewer(info.version, it) } ?: false
        }.map { it.id }.toSet()
}
