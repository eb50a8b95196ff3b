package ge.devtool.app.storage

import app.plugins.PluginNotice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The app-wide status line and the list of notices the shell shows. */
object AppNotifications {
    private val _status = MutableStateFlow<PluginNotice?>(null)
    private val _notices = MutableStateFlow<List<PluginNotice>>(emptyList())

    /** The latest posted status; each post replaces it. */
    val status: StateFlow<PluginNotice?> = _status.asStateFlow()
    val notices: StateFlow<List<PluginNotice>> = _notices.asStateFlow()

    fun post(notice: PluginNotice) {
        _status.value = notice
    }

    fun show(notice: PluginNotice) = _notices.update { it + notice }

    fun cancel(notice: PluginNotice) = _notices.update { it - notice }
}
