package ge.devtool.app.plugin.api

/** What the host hands each plugin call; one is created at start. */
class PluginContext
