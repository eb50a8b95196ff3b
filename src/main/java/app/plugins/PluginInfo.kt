package app.plugins

import kotlinx.serialization.Serializable

/** One catalog entry; [url] may be relative to the manifest's own URL. */
@Serializable
data class PluginInfo(
    val id: String,
    val name: String,
    val version: String,
    val url: String,
    val sha256: String,
    val minAppVersion: String? = null,
    val description: String = "",
)

/** The plugin catalog as served. */
@Serializable
data class PluginManifest(val plugins: List<PluginInfo>)

/** Contents of installed_plugins.json, keyed by plugin id. */
@Serializable
data class InstalledPlugins(val plugins: Map<String, InstalledPlugin> = emptyMap())

/** One installed plugin: its stored JAR and that JAR's sha256. */
@Serializable
data class InstalledPlugin(
    val id: String,
    val name: String,
    val version: String,
    val path: String,
    val checksum: String,
)
