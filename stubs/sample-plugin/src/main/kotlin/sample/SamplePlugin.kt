// Stand-in for a third-party plugin: what a plugin author hands in, built into a JAR.
package sample

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.plugin.api.mcp.McpTool

/** The sample plugin: one MCP tool, a view model and a panel that shows the view model's text. */
class SamplePlugin : PluginDescriptor {
    override val id = "sample"
    override val version = "1.0.0"

    override fun mcpTools(context: PluginContext): List<McpTool> = listOf(
        object : McpTool {
            override val name = "sample_greeting"
        }
    )

    override fun createViewModel(context: PluginContext): Any = SampleViewModel()

    override fun featureContent(
        contentKey: String,
        value: Any,
        context: PluginContext,
        input: Any?,
        modifier: Modifier,
    ): (@Composable () -> Unit) = { BasicText((value as SampleViewModel).greeting, modifier) }
}

/** The sample plugin's state. */
class SampleViewModel {
    val greeting = "Hello from the sample plugin"
}
