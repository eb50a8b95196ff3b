package app.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Builds the notice that names a set of plugins. */
object NotificationFactory {
    /** Null for no ids; with [onChange] the notice's action hands the ids to it. */
    fun create(ids: Set<String>, onChange: ((Set<String>) -> Unit)? = null): PluginNotice? {
        if (ids.isEmpty()) return null
        val names = ids.joinToString(", ")
        return if (onChange == null) {
            PluginNotice("Plugins selected: $names")
        } else {
            PluginNotice("New plugins available: $names", action = { onChange(ids) })
        }
    }
}

/** Holds the plugin ids the user picked from a notice. */
object SelectionHandler {
    private val _selection = MutableStateFlow(emptySet<String>())
    val selection: StateFlow<Set<String>> = _selection.asStateFlow()

    fun show(ids: Set<String>) {
        _selection.value = ids
    }
}
