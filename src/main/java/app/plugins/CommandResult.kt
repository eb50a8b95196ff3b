package app.plugins

/** The outcome of one command the [CommandRelay] ran. */
data class CommandResult(
    val label: String,
    val success: Boolean,
    val stdout: String,
    val stderr: String,
    val startedAt: Long,
)
