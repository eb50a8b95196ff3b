package app.plugins

import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Installed plugins: entries in installed_plugins.json and their JARs in plugins/. */
object PluginStore {
    private fun file(): File = File(AppPaths.dir(), "installed_plugins.json")

    internal fun installed(): InstalledPlugins = InstalledPluginsFile.load(file())

    /** Where the JAR of [id] at [version] is downloaded to. */
    internal fun jarFile(id: String, version: String): File =
        File(AppPaths.dir(), "plugins/$id-$version.jar")

    fun installedEntry(id: String): InstalledPlugin? = installed().plugins[id]

    fun installedVersion(id: String): String? = installedEntry(id)?.version

    fun isValid(id: String): Boolean = installedEntry(id) != null

    /** Replaces the entry of [info]; a replaced JAR at another path is deleted. */
    fun save(info: PluginInfo, path: String, checksum: String) {
        val current = installed().plugins
        val previous = current[info.id]
        val entry = InstalledPlugin(info.id, info.name, info.version, path, checksum)
        InstalledPluginsFile.save(InstalledPlugins(current + (info.id to entry)), file())
        if (previous != null && previous.path != path) File(previous.path).delete()
        InstalledIds.add(info.id)
    }

    /** Deletes the JAR and the entry of [id]; false when there was no entry. */
    fun removeStored(id: String): Boolean {
        val current = installed().plugins
        val entry = current[id] ?: return false
        File(entry.path).delete()
        InstalledPluginsFile.save(InstalledPlugins(current - id), file())
        return true
    }

    /** Path of the JAR for [id] at the catalog version of [info], when that file exists. */
    fun installedPath(id: String, info: PluginInfo): String? =
        jarFile(id, info.version).takeIf { it.exists() }?.path
}

/** Ids in the installed plugins file, read at first use. */
object InstalledIds {
    private val _flow = MutableStateFlow(PluginStore.installed().plugins.keys.toSet())
    val flow: StateFlow<Set<String>> = _flow.asStateFlow()

    internal fun add(id: String) = _flow.update { it + id }

    fun remove(id: String) = _flow.update { it - id }
}
