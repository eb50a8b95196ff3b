package app.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

@Composable
fun PluginStatus(
    id: String,
): PluginInstance? {
    // Reading these flows here only subscribes the composable, so it recomposes and looks the
    // instance up again when they change.
    nexus.getEnabledPluginsFlow().collectAsState().value
    nexus.getVersionFlow().collectAsState().value
    return nexus.getPluginInstance(id)
}

@Composable
fun PluginPanel(
    id: String,
    name: String,
    value: Any? = null,
    modifier: Modifier = Modifier,
): @Composable (() -> Unit)? {
    nexus.getEnabledPluginsFlow().collectAsState().value
    nexus.getVersionFlow().collectAsState().value
    return nexus.getFeatureComposable(
        id = id,
        name = name,
        value = value,
        modifier = modifier,
    )
}
