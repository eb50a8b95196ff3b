package app.plugins

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the shell shows its tabs. */
@Serializable
@SerialName("ge.devtool.app.ui.shell.NavigationPosition")
enum class NavigationPosition { TOP, SIDE }

/** The colour theme; SYSTEM is migrated to LIGHT on load. */
@Serializable
@SerialName("ge.devtool.app.ui.shell.ThemeMode")
enum class ThemeMode { LIGHT, DARK, SYSTEM }

/** The main window's last position and size. */
@Serializable
@SerialName("ge.devtool.app.ui.shell.WorkspaceWindow")
data class WorkspaceWindow(val x: Int, val y: Int, val width: Int, val height: Int)

/** A project's shell session. */
@Serializable
@SerialName("ge.devtool.app.ui.shell.ShellSession")
class ShellSession
