/*
 * One immutable, serializable value holding every shell UI setting.
 */
package app.plugins

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults also fill fields missing from decoded data; the serial name is independent of the
 * Kotlin package.
 */
@Serializable
@SerialName("ge.devtool.app.ui.shell.UiPrefs")
data class UiPrefs(
    val navigationPosition: NavigationPosition = NavigationPosition.TOP,
    val themeMode: ThemeMode = ThemeMode.LIGHT,
    val fontScale: Float = 1.0f,
    val displayScale: Float = 1.0f,
    val density: UiDensity = UiDensity.COMFORTABLE,
    val keepComputerAwake: Boolean = true,
    val workspaceWindow: WorkspaceWindow? = null,
    val pluginTabOrder: List<String> = emptyList(),
)
