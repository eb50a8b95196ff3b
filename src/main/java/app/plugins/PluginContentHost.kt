package app.plugins

import androidx.compose.runtime.Composable

/** Hosts a plugin's content in a group keyed by the plugin instance [value]. */
@Composable
fun PluginContentHost(value: Any, content: @Composable () -> Unit) = movableContent(value, content)
