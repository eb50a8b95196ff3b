/*
 * Composable lookups of a plugin instance and of a plugin's feature content from PluginRegistry.
 * Both read enabledPluginsFlow and versionFlowValue as state, so a change in either recomposes the
 * caller and repeats the registry lookup.
 */
package app.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

@Composable
fun pluginInstance(
    id: String,
): PluginInstance? {
    // The value is discarded; reading it only subscribes this composition.
    PluginRegistry.enabledPluginsFlow.collectAsState().value
    PluginRegistry.versionFlowValue.collectAsState().value
    return PluginRegistry.getPluginInstance(id)
}

@Composable
fun PluginPanel(
    id: String,
    name: String,
    value: Any? = null,
    modifier: Modifier = Modifier,
): @Composable (() -> Unit)? {
    PluginRegistry.enabledPluginsFlow.collectAsState().value
    PluginRegistry.versionFlowValue.collectAsState().value
    return PluginRegistry.getFeatureComposable(
        pluginId = id,
        contentKey = name,
        input = value,
        modifier = modifier,
    )
}
