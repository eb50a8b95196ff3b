package app.plugins

import ge.devtool.app.plugin.api.PluginCapability
import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** Found on the classpath through the test's services file. */
class CpPlugin : PluginDescriptor {
    override val id = "cp"
    override val version = "1.0"
}

/** Named only by the services file inside the marketplace test's JAR. */
class MarketPlugin : PluginDescriptor {
    override val id = "market"
    override val version = "1.0"
}

/** An MCP tool whose name a test can change after it is published. */
class Tool(var n: String) : McpTool {
    override val name get() = n
}

/** A test plugin: counts its instances, records disposals, and takes its parts as lambdas. */
class TestPlugin(
    override val id: String,
    vararg deps: String,
    val make: () -> Any? = { Any() },
    val tools: () -> List<McpTool> = { emptyList() },
    val caps: () -> Set<PluginCapability> = { emptySet() },
    override val startOnEnable: Boolean = false,
) : PluginDescriptor {
    override val version = "1.0"
    override val dependencies = deps.toList()
    override val capabilities get() = caps()
    var created = 0
    val disposed = mutableListOf<Any>()
    override fun createViewModel(context: PluginContext): Any? {
        created++
        return make()
    }
    override fun dispose(instance: Any) { disposed += instance }
    override fun mcpTools(context: PluginContext) = tools()
}

fun home(name: String) = File(AppPaths.dir(), name)

fun snap(vararg ps: PluginDescriptor) = PluginLoadResult(ps.toList(), emptyList(), PluginDiscovery.currentGeneration())

suspend fun <T> StateFlow<T>.await(p: (T) -> Boolean): T = withTimeout(10_000) { first(p) }

/** Starts the registry from [start] (null: discovery), runs [block], then empties the registry and its files. */
inline fun registry(start: PluginLoadResult?, block: () -> Unit) {
    val files = listOf("enabled_plugins.json", "turned_off_plugins.json").map(::home)
    files.forEach { it.delete() }
    try {
        PluginRegistry.initialize(PluginContext(), start)
        block()
    } finally {
        files.forEach { it.delete() }
        PluginRegistry.initialize(PluginContext(), snap())
        PluginRegistry.reset()
    }
}
