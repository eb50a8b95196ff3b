/*
 * Bundles a plugin's descriptor, its created object and the context it got.
 */
package app.plugins

import ge.devtool.app.plugin.api.PluginContext
import ge.devtool.app.plugin.api.PluginDescriptor

class PluginInstance(
    val descriptor: PluginDescriptor,
    val value: Any,
    val context: PluginContext
)
