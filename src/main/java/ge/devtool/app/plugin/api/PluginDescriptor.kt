package ge.devtool.app.plugin.api

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.plugin.api.mcp.McpTool

/**
 * What a plugin implements and registers as a `META-INF/services` entry. Everything but [id] and
 * [version] has a default, so a plugin overrides only what it offers.
 */
interface PluginDescriptor {
    val id: String
    val version: String

    val capabilities: Set<PluginCapability> get() = emptySet()

    /** Ids of the plugins this one needs; enabling it enables them too. */
    val dependencies: List<String> get() = emptyList()

    /** Whether the host creates the plugin's instance as soon as it is enabled. */
    val startOnEnable: Boolean get() = false

    fun mcpTools(context: PluginContext): List<McpTool> = emptyList()

    /** The plugin's single instance, created on first use; null when it has none. */
    fun createViewModel(context: PluginContext): Any? = null

    /** Releases [instance] when the plugin is disabled or unloaded. */
    fun dispose(instance: Any) {}

    /** The content shown under [contentKey], or null when the plugin shows nothing there. */
    fun featureContent(
        contentKey: String,
        value: Any,
        context: PluginContext,
        input: Any?,
        modifier: Modifier,
    ): (@Composable () -> Unit)? = null

    /** A class or member reference read from a plugin's class file. */
    data class Entry(val className: String, val memberName: String?, val descriptor: String?, val isField: Boolean)
}
