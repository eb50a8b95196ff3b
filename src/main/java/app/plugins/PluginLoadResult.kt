/*
 * Holds one discovery pass's descriptors and merges them into the single ordered list that gets
 * loaded.
 */
package app.plugins

import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger

/**
 * Result of one discovery pass: classpath plugins and external plugins, tagged with the
 * discovery generation. [merge] combines them, with classpath plugins taking precedence.
 */
class PluginLoadResult(
    private val classpathPlugins: List<PluginDescriptor>,
    private val externalPlugins: List<PluginDescriptor>,
    private val generation: Long,
) {
    fun getClasspathPlugins(): List<PluginDescriptor> = classpathPlugins

    fun getGeneration(): Long = generation

    fun merge(filter: (String) -> Boolean): List<PluginDescriptor> {
        // A LinkedHashMap keeps the last classpath descriptor for each id in the slot of that id's
        // first occurrence. For example, classpath [a, b, a'] gives [a', b].
        val mergedById = LinkedHashMap<String, PluginDescriptor>()
        for (plugin in classpathPlugins) {
            mergedById[plugin.id] = plugin
        }
        val loaded = mergedById.values.toMutableList()
        for (plugin in loaded) {
            AppLogger.i(TAG, "loaded classpath plugin: ${plugin.id} v${plugin.version}")
        }
        for (plugin in externalPlugins) {
            // The filter sees only the external id. A false result drops the plugin before the
            // precedence check and logs it as an orphan.
            if (!filter(plugin.id)) {
                AppLogger.w(TAG, "skipped orphan plugin JAR: ${plugin.id} (not in installed_plugins.json)")
                continue
            }
            // loaded also holds externals added earlier, so a later external with a repeated id is
            // skipped and the first one is kept.
            if (loaded.any { it.id == plugin.id }) {
                AppLogger.i(TAG, "skipped external plugin: ${plugin.id} (classpath plugin takes precedence)")
                continue
            }
            loaded.add(plugin)
            AppLogger.i(TAG, "loaded plugin: ${plugin.id} v${plugin.version}")
        }
        return loaded
    }

    private companion object {
        private const val TAG = "PluginRegistry"
    }
}
