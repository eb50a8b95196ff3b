/*
 * Exercises the command relay, the console argument previews and the emulator console client. The
 * client talks to a fake console served on a loopback socket, and each console session is answered
 * by serve. Audit lines are read back through lastAudit. The console test points user.home at a
 * temp folder so that the client reads the token file written there. It restores user.home, the
 * server and the audit file in finally, whatever the assertions do.
 */
package app.plugins

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ConsoleTest {
    /**
     * A getter, so home("audit.log") is evaluated again on every use rather than once at
     * construction.
     */
    private val audit get() = home("audit.log")

    /**
     * AuditLog.log writes the timestamp first, then kind, label, serial or "-", and preview.
     * Dropping the first field leaves only the fields a test can predict.
     */
    private fun lastAudit() = audit.readLines().last().split("\t").drop(1)

    @Test
    fun `the relay refuses other commands, audits allowed ones and runs shell commands`() = runBlocking {
        val relay = CommandRelay()
        // Starting without the file is what lets the exists check after the refusal prove that a
        // refused command is never audited.
        audit.delete()
        try {
            val refused = relay.runAllowedCommand("r", "rm", listOf("-rf", "/"))
            // The expected result reuses refused.startedAt because the start time cannot be known
            // in advance.
            assertEquals(CommandResult("r", false, "", "Only adb and emulator commands can be run here (got: rm)", refused.startedAt), refused)
            assertFalse(audit.exists())
            // Only the absence of the refusal text is asserted, so this passes whether or not the
            // emulator run itself succeeds.
            assertFalse(relay.runAllowedCommand("v", "emulator", listOf("-version")).stderr.startsWith("Only"))
            // No serial was given, so the audit line carries "-" in its place, and the preview is
            // the single token "-version".
            assertEquals(listOf("RELAY", "emulator", "-", "-version"), lastAudit())
        } finally {
            audit.delete()
        }
        // The command runs through the platform shell, and the assertion expects stdout to keep
        // echo's trailing newline.
        val hi = relay.runShellCommand("s", "echo hi")
        assertEquals(Triple("s", true, "hi\n"), Triple(hi.label, hi.success, hi.stdout))
        assertFalse(relay.runShellCommand("f", "exit 3").success)
        // With a 100 ms limit against a five-second sleep, the timeout comes back as a result
        // whose stderr starts with "Execution error", not as a thrown exception.
        assertTrue(CommandRelay(100.milliseconds).runShellCommand("t", "sleep 5").stderr.startsWith("Execution error"))
    }

    @Test
    fun `console argument previews keep two tokens and peel a leading serial`() {
        // " geo  fix 1 2" yields the tokens geo, fix, 1 and 2. The first two are kept, and the
        // rest collapse to "…".
        assertEquals("geo fix …", ConsoleArgs.preview(listOf(" geo  fix 1 2")))
        // Empty tokens are dropped and the trailing space trimmed. Exactly two tokens remain, so
        // no "…" is added.
        assertEquals("a b", ConsoleArgs.preview(listOf("a", "", "b ")))
        // A leading "-s serial" pair is peeled off as the serial. The remaining "-v kill" is two
        // tokens, so it is previewed whole.
        assertEquals("emulator-5554" to "-v kill", ConsoleArgs.parseArgs(listOf("-s", "emulator-5554", "-v", "kill")))
        // "-s" peels off only in first place; elsewhere it stays part of the preview.
        assertEquals(null to "shell -s …", ConsoleArgs.parseArgs(listOf("shell", "-s", "x")))
        // A "-s" with no serial after it is not peeled and has no serial.
        assertEquals(null to "-s", ConsoleArgs.parseArgs(listOf("-s")))
    }

    /** One console session: banner, `auth`, `avd name`, `quit`, anything else KO. */
    private fun serve(socket: Socket, token: String) = socket.use {
        val reader = it.getInputStream().bufferedReader()
        val writer = it.getOutputStream().bufferedWriter()
        // Each reply ends in CRLF and is flushed at once, so the client can read it before sending
        // its next line.
        fun say(text: String) = writer.run { write(text + "\r\n"); flush() }
        // The banner ends in OK, like every successful reply here.
        say("Android Console: type 'help'\r\nOK")
        while (true) {
            val line = reader.readLine() ?: break
            say(when {
                // The break is evaluated before say runs, so "quit" gets no reply and the session
                // ends.
                line == "quit" -> break
                line.startsWith("auth ") -> if (line == "auth $token") "OK" else "KO: authentication token does not match"
                // The client returns this reply as "Pixel\nOK", so CRLF line ends come back as
                // plain newlines.
                line == "avd name" -> "Pixel\r\nOK"
                else -> "KO: unknown command"
            })
        }
    }

    @Test
    fun `the emulator console answers, refuses a wrong token and reports KO`() = runBlocking {
        // Port 0 lets the OS choose a free port, with a backlog of 5, bound to loopback only.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val serving = thread(isDaemon = true) {
            // Once the server is closed, accept throws. runCatching swallows that exception, the
            // loop condition turns false and the thread ends.
            while (!server.isClosed) runCatching { serve(server.accept(), "secret") }
        }
        val port = server.localPort
        val userHome = System.getProperty("user.home")
        val dir = createTempDirectory().toFile()
        // Redirected so that the token file written below is the one the client picks up.
        System.setProperty("user.home", dir.path)
        try {
            // This first call runs before any token file exists and still succeeds.
            assertEquals("Pixel\nOK", EmulatorConsole.sendCommand("avd name", port).getOrThrow())
            // A KO reply becomes a failure whose message is exactly the KO line.
            assertEquals("KO: unknown command", EmulatorConsole.sendCommand("x", port).exceptionOrNull()?.message)
            val token = File(dir, ".emulator_console_auth_token")
            token.writeText("wrong\n")
            val denied = EmulatorConsole.sendCommand("avd name", port).exceptionOrNull()?.message
            // A rejected token gives a failure prefixed "Auth failed:", with the server's line and
            // a trailing newline.
            assertEquals("Auth failed: KO: authentication token does not match\n", denied)
            token.writeText("secret\n")
            assertTrue(EmulatorConsole.sendCommand("avd name", port).isSuccess)
            // The audit line's serial is built from the port as "emulator-<port>", with the
            // command as its preview.
            assertEquals(listOf("EMULATOR", "console", "emulator-$port", "avd name"), lastAudit())
            server.close()
            serving.join()
            // With the server closed and its thread joined, connecting fails, and the message
            // starts with "Emulator console error".
            assertTrue(EmulatorConsole.sendCommand("avd name", port).exceptionOrNull()!!.message!!.startsWith("Emulator console error"))
        } finally {
            System.setProperty("user.home", userHome)
            // Closing again after the close in the try body does no harm, because
            // ServerSocket.close does nothing on a closed socket.
            server.close()
            dir.deleteRecursively()
            audit.delete()
        }
    }

    @Test
    fun `serials parse to even console ports, lines split off a serial, one running emulator is found`() = runBlocking {
        val console = EmulatorConsole
        assertEquals(listOf(5554, 5682), listOf("emulator-5554", "emulator-5682").map { console.parseSerialPort(it).getOrNull() })
        // The cases are an odd port, 5684 above 5682, 5552 below 5554, a wrong prefix and a
        // non-numeric port.
        for (bad in listOf("emulator-5555", "emulator-5684", "emulator-5552", "device-5554", "emulator-x")) {
            assertTrue(console.parseSerialPort(bad).isFailure, bad)
        }
        // The line is trimmed and then split at the first run of whitespace into serial and
        // command.
        assertEquals("emulator-5554" to "geo fix 1 2", console.splitSerialLine(" emulator-5554  geo fix 1 2 "))
        // Without a leading serial, the serial part is the empty string.
        assertEquals("" to "kill", console.splitSerialLine("kill"))
        assertEquals("emulator-5556" to "", console.splitSerialLine("emulator-5556"))
        val devices = listOf("emulator-5554" to "offline", "R58" to "device", "emulator-5556" to "device")
        // The offline emulator and the non-emulator device are ignored, which leaves 5556 as the
        // one running emulator.
        assertEquals(5556, console.findRunningEmulatorPort(devices))
        assertEquals("No running emulator found", assertFailsWith<IllegalStateException> { console.findRunningEmulatorPort(emptyList()) }.message)
        // Two emulators in state device also fail, because neither can be chosen.
        assertFailsWith<IllegalStateException> { console.findRunningEmulatorPort(listOf("emulator-5554" to "device", "emulator-5556" to "device")) }
        assertEquals(5560, console.resolvePort("emulator-5560").getOrNull())
    }
}
