package app.plugins

/** Answers whether a plugin is enabled. */
interface PluginManager {
    fun isEnabled(pluginId: String): Boolean
}
