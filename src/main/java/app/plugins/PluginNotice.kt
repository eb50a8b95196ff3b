package app.plugins

/** Kind of a status or notice, from plain information to an error. */
enum class StatusType { INFO, SUCCESS, WARNING, ERROR }

/** A message for the shell's status line or notice list; [action] gives it a button. */
data class PluginNotice(
    val message: String,
    val type: StatusType = StatusType.INFO,
    val detail: String? = null,
    val action: (() -> Unit)? = null,
)
