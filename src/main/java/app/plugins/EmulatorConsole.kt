package app.plugins

import ge.devtool.app.storage.AuditLog
import ge.devtool.app.util.AdbCommandRunner
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Minimal client of the Android emulator telnet console: connects on
 * [port] (host 127.0.0.1), authenticates with the token from
 * `~/.emulator_console_auth_token` when present, sends one command
 * terminated by `\r\n`, then reads until KO:/OK.
 */
object EmulatorConsole {

    /**
     * Sends [command] to the emulator console on [port]. A KO: response is
     * reported as a failure carrying its text.
     */
    suspend fun sendCommand(command: String, port: Int): Result<String> = withContext(Dispatchers.IO) {
        try {
            val token = readAuthToken()
            val log = StringBuilder()
            Socket("127.0.0.1", port).use { socket ->
                socket.soTimeout = 10_000
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream()), false)

                // The console sends a banner ending in OK before accepting input; reading it first
                // keeps it out of the auth reply.
                log.appendLine("[greeting] ${readResponse(reader)}")
                if (token != null) {
                    writeLine(writer, "auth $token")
                    val authResponse = readResponse(reader)
                    log.appendLine("[auth] $authResponse")
                    if (!authResponse.contains("OK")) {
                        // Returning from inside use still closes the socket.
                        return@withContext Result.failure(RuntimeException("Auth failed: $authResponse"))
                    }
                }

                // Audited before the command is written, so attempts that fail afterwards are
                // still recorded.
                AuditLog.log("EMULATOR", "console", "emulator-$port", ConsoleArgs.preview(listOf(command)))
                writeLine(writer, command)
                val response = readResponse(reader)
                log.appendLine("[cmd] $response")
                // The reply to quit is never read; the socket closes when use ends.
                writeLine(writer, "quit")

                val trimmed = response.trim()
                // The response keeps its terminating OK line, so success text ends in OK; it is
                // blank only if the stream ended with no output.
                if (trimmed.contains("KO:")) Result.failure(RuntimeException(trimmed))
                else Result.success(trimmed.ifBlank { "OK" })
            }
        } catch (e: Exception) {
            // Covers refused connections, the 10-second read timeout and I/O errors alike.
            Result.failure(RuntimeException("Emulator console error: ${e.message}", e))
        }
    }

    /**
     * Resolves the emulator target from a raw argv token: the argument is
     * either a full `emulator-<port>` serial or blank — in which case the
     * single running emulator is auto-discovered.
     */
    suspend fun resolvePort(serial: String): Result<Int> =
        if (serial.isNotBlank()) parseSerialPort(serial)
        else withContext(Dispatchers.IO) { AdbCommandRunner.listDevices() }.mapCatching(::findRunningEmulatorPort)

    /**
     * Splits an arg line into an optional leading emulator serial and the
     * rest of the command template: when the first token looks like an
     * `emulator-<port>` serial it is the target, otherwise the whole line
     * is the template.
     */
    fun splitSerialLine(line: String): Pair<String, String> {
        val trimmed = line.trim()
        val first = trimmed.substringBefore(' ')
        return if (first.startsWith("emulator-")) {
            // Example: "emulator-5554 kill" gives ("emulator-5554", "kill"), and a lone serial
            // gives an empty template. The serial is not validated here.
            first to trimmed.substringAfter(' ', "").trim()
        } else {
            "" to trimmed
        }
    }

    /**
     * Validates the exact syntax `emulator-<port>` with an even port in
     * [PORT_RANGE].
     */
    fun parseSerialPort(serial: String): Result<Int> {
        val port = serial.takeIf { it.startsWith("emulator-") }
            ?.removePrefix("emulator-")?.toIntOrNull()
        // Example: emulator-5554 gives 5554, emulator-5555 is rejected as odd, and emulator-5684
        // as out of range.
        return if (port == null || port !in PORT_RANGE || port % 2 != 0) {
            Result.failure(IllegalArgumentException("$serial is not an emulator serial (emulator-<even port $PORT_RANGE>)"))
        } else {
            Result.success(port)
        }
    }

    /**
     * Picks the console port out of an `adb devices` listing: exactly one
     * online `emulator-<port>` is required; none running is an error, and
     * several running is an error naming the serials to choose from.
     */
    fun findRunningEmulatorPort(devices: List<Pair<String, String>>): Int {
        val emulators = devices.filter { (serial, state) ->
            serial.startsWith("emulator-") && state == "device"
        }.map { it.first }
        // check throws IllegalStateException, which mapCatching in resolvePort turns into a
        // failure.
        check(emulators.isNotEmpty()) { "No running emulator found" }
        check(emulators.size == 1) {
            "Several emulators are running (${emulators.joinToString()}): name the target serial"
        }
        return parseSerialPort(emulators.single()).getOrThrow()
    }

    private val PORT_RANGE = 5554..5682

    private fun writeLine(writer: PrintWriter, line: String) {
        // Explicit CRLF rather than println, whose separator depends on the platform; flush
        // because autoFlush is off.
        writer.print("$line\r\n")
        writer.flush()
    }

    private fun readAuthToken(): String? = try {
        val tokenFile = File(System.getProperty("user.home"), ".emulator_console_auth_token")
        // A missing, empty or unreadable file yields null, and auth is skipped.
        if (tokenFile.exists()) tokenFile.readText().trim().takeIf { it.isNotEmpty() } else null
    } catch (e: Exception) {
        null
    }

    /** Reads until a line equal to OK or starting with KO: (inclusive). */
    private fun readResponse(reader: BufferedReader): String {
        val response = StringBuilder()
        while (true) {
            // EOF ends the read without a terminator, returning whatever arrived.
            val line = reader.readLine() ?: break
            val trimmed = line.trimEnd()
            response.appendLine(trimmed)
            if (trimmed == "OK" || trimmed.startsWith("KO:")) break
        }
        return response.toString()
    }
}
