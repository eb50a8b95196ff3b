package app.plugins

import ge.devtool.app.storage.AuditLog
import ge.devtool.app.util.ProcessRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Runs `adb` and `emulator` commands, and free-form command lines, on the IO dispatcher. Each allowed
 * `adb`/`emulator` command is recorded in the audit log.
 */
class CommandRelay(private val timeout: Duration = 30.toDuration(DurationUnit.SECONDS)) {

    suspend fun runAllowedCommand(label: String, command: String, args: List<String>): CommandResult {
        if (command !in allowedCommands) {
            return CommandResult(label, false, "", "Only ${allowedCommands.joinToString(" and ")} commands can be run here (got: ${command.take(40)})", System.currentTimeMillis())
        }
        logRelay(command, args)
        // The binary is resolved to its path; args follow it unchanged as separate arguments.
        val cmd = listOf(ProcessRunner.resolveCommand(command)) + args
        return execute(label, cmd)
    }

    /** Runs [command] as the argument list that [ProcessRunner] builds from it. */
    suspend fun runShellCommand(label: String, command: String): CommandResult =
        execute(label, ProcessRunner.shellArgs(command))

    private suspend fun execute(label: String, command: List<String>): CommandResult = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        try {
            val result = ProcessRunner.runBlocking(command, timeout = timeout)
            CommandResult(label, result.isSuccess, result.stdout, result.stderr, startedAt)
        } catch (e: Exception) {
            CommandResult(label, false, "", "Execution error: ${e.message}", startedAt)
        }
    }

    private companion object RelayAuditor {
        /** The only commands [runAllowedCommand] runs. */
        private val allowedCommands = setOf("adb", "emulator")

        private fun logRelay(label: String, args: List<String>) {
            val (serial, preview) = if (label == "adb") {
                ConsoleArgs.parseArgs(args)
            } else {
                null to ConsoleArgs.preview(args)
            }
            AuditLog.log("RELAY", label, serial, preview)
        }
    }
}
