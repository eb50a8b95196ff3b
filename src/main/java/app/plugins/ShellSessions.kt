/*
 * Serializable holder that maps a project key to its ShellSession, empty by default.
 */
package app.plugins

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.ui.shell.ShellSessions")
data class ShellSessions(
    val byProject: Map<String, ShellSession> = emptyMap(),
)
