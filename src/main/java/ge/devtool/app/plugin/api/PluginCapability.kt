package ge.devtool.app.plugin.api

/** A named capability a plugin declares, looked up by other plugins through the host. */
@JvmInline
value class PluginCapability(val name: String)
