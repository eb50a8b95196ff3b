/*
 * Serializable enum of three UI density levels, each carrying a private label string.
 */
package app.plugins

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.ui.shell.UiDensity")
enum class UiDensity(private val label: String) {
    COMPACT("Compact"),
    COMFORTABLE("Comfortable"),
    SPACIOUS("Spacious");
}
