package app.plugins

import ge.devtool.app.plugin.api.mcp.McpTool

/** Publishes [tool] under the current [prefix], read on every access to [name]. */
class PrefixedMcpTool(private val tool: McpTool, private val prefix: () -> String?) : McpTool {
    override val name: String
        get() = prefix()?.let { it + tool.name } ?: tool.name
}
