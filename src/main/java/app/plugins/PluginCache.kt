package app.plugins

import ge.devtool.app.storage.ConfigStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Remembers, per plugin id, the version an update replaced (plugin_cache.json). */
object PluginCache {
    private val config by lazy {
        ConfigStore<Map<String, String>>(
            "plugin_cache.json",
            MapSerializer(String.serializer(), String.serializer()),
            emptyMap()
        ).also { it.load() }
    }

    fun store(id: String, version: String) {
        config.save(config.value + (id to version))
    }
}
