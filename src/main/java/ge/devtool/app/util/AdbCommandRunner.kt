package ge.devtool.app.util

import kotlin.time.Duration.Companion.seconds

/** Queries `adb`, resolved through [ProcessRunner.resolveCommand]. */
object AdbCommandRunner {
    /** The attached devices as serial to state, from `adb devices`; a failed run carries its error output. */
    fun listDevices(): Result<List<Pair<String, String>>> = runCatching {
        val result = ProcessRunner.runBlocking(listOf(ProcessRunner.resolveCommand("adb"), "devices"), 10.seconds)
        if (!result.isSuccess) error(result.stderr.ifBlank { result.stdout }.trim())
        // The daemon may print start-up lines before the header; device lines are `serial<TAB>state`.
        result.stdout.lineSequence()
            .dropWhile { !it.startsWith("List of devices attached") }
            .drop(1)
            .map { it.trim().split('\t') }
            .filter { it.size == 2 }
            .map { (serial, state) -> serial to state }
            .toList()
    }
}
