package ge.devtool.app.util

import java.io.File
import java.io.InputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/** How a finished process ended, with everything it wrote. */
data class ProcessResult(val exitCode: Int, val stdout: String, val stderr: String) {
    val isSuccess: Boolean get() = exitCode == 0
}

/** Finds external programs and runs them to completion. */
object ProcessRunner {
    /** Where the Android SDK keeps the tools that may be missing from PATH. */
    private val sdkTools = mapOf("adb" to "platform-tools/adb", "emulator" to "emulator/emulator")

    /** The first executable [name] on PATH, else the SDK's copy under `ANDROID_HOME`, else [name] itself. */
    fun resolveCommand(name: String): String {
        val onPath = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .filter { it.isNotEmpty() }
            .map { File(it, name) }
        val inSdk = sdkTools[name]?.let { tool -> System.getenv("ANDROID_HOME")?.let { File(it, tool) } }
        return (onPath + listOfNotNull(inSdk)).firstOrNull { it.isFile && it.canExecute() }?.path ?: name
    }

    /** [command] as one argument of the platform shell. */
    fun shellArgs(command: String): List<String> =
        if (System.getProperty("os.name").startsWith("Windows")) listOf("cmd", "/c", command)
        else listOf("sh", "-c", command)

    /** Runs [command] and waits for it; past [timeout] the process is killed and a [TimeoutException] thrown. */
    fun runBlocking(command: List<String>, timeout: Duration): ProcessResult {
        val process = ProcessBuilder(command).start()
        // Both streams are drained while waiting, so a full pipe cannot stall the process.
        val stdout = readInBackground(process.inputStream)
        val stderr = readInBackground(process.errorStream)
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw TimeoutException("${command.joinToString(" ")} timed out after $timeout")
        }
        return ProcessResult(process.exitValue(), stdout.get(), stderr.get())
    }

    private fun readInBackground(stream: InputStream): FutureTask<String> =
        FutureTask<String> { stream.bufferedReader().use { it.readText() } }.also {
            Thread(it, "process-output").apply { isDaemon = true }.start()
        }
}
