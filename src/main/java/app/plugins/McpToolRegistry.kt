package app.plugins

import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Collects and de-duplicates the MCP tools the loaded plugins contribute, together with
 * a separately supplied tool list, and exposes the result as a [StateFlow].
 */
class McpToolRegistry(private val tag: String) {
    private var tools: List<McpTool> = emptyList()

    private val toolsFlow = MutableStateFlow<List<McpTool>>(emptyList())
    val toolsState: StateFlow<List<McpTool>> = toolsFlow.asStateFlow()

    /** Yields the current prefix handed to each published tool; read anew on every use. */
    @Volatile private var prefixProvider: () -> String? = { null }

    /** Sets the prefix provider handed to the published tools. */
    fun setPrefixProvider(provider: () -> String?) {
        prefixProvider = provider
    }

    /**
     * Replaces the tools that are published ahead of the plugin-contributed ones
     * on the next [refreshTools].
     */
    fun setTools(list: List<McpTool>) {
        // Not published until the next refreshTools.
        tools = list
    }

    /** Clears the current [tools] and the published tool list. */
    fun reset() {
        tools = emptyList()
        toolsFlow.value = emptyList()
    }

    /**
     * Re-collects the MCP tools contributed by [descriptors], appends them to [tools] and
     * publishes the result to [toolsFlow]. A plugin whose `mcpTools()` throws contributes
     * nothing. On a name collision the first tool wins.
     */
    fun refreshTools(context: PluginContext?, descriptors: List<PluginDescriptor>) {
        // Without a context no plugin is asked, and only the tools from setTools are published.
        val currentTools = if (context == null) emptyList() else descriptors.flatMap {
            runCatching { it.mcpTools(context) }
                .onFailure { t -> AppLogger.e(tag, "mcpTools() failed for ${it.id}", t) }
                .getOrDefault(emptyList())
        }
        // The tools from setTools come first, so they win any name collision with a plugin tool.
        val flat = tools + currentTools
        // For names [a, b, a] this yields {a}.
        val duplicateNames = flat.groupBy { it.name }.filterValues { it.size > 1 }.keys
        if (duplicateNames.isNotEmpty()) {
            AppLogger.w(tag, "duplicate MCP tool names, first wins: $duplicateNames")
        }
        val deduped = flat.distinctBy { it.name }
        // The lambda reads the field on each call, so a later setPrefixProvider reaches tools that
        // are already published.
        toolsFlow.value = deduped.map { tool -> PrefixedMcpTool(tool) { prefixProvider() } }
    }
}
