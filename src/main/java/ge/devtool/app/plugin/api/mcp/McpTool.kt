package ge.devtool.app.plugin.api.mcp

/** A tool a plugin offers to MCP clients, published under [name]. */
interface McpTool {
    val name: String
}
