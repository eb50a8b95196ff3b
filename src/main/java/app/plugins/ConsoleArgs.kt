package app.plugins

/** Short previews of console command arguments, as written to the audit log. */
object ConsoleArgs {

    private val whitespaceRegex = Regex("\\s+")

    /** Splits [args] on whitespace runs and keeps the first two non-empty
     *  tokens, appending ` …` when more follow. */
    fun preview(args: List<String>): String {
        // Example: listOf("geo fix 1 2") previews as "geo fix …".
        val tokens = args.flatMap { it.trim().split(whitespaceRegex) }.filter { it.isNotEmpty() }
        return tokens.take(2).joinToString(" ") + if (tokens.size > 2) " …" else ""
    }

    /** Peels leading flags, taking the value of `-s <serial>` as the serial
     *  (null when absent), and returns it with the preview of the other
     *  flags followed by the remaining args. */
    fun parseArgs(args: List<String>): Pair<String?, String> {
        var serial: String? = null
        val previewArgs = mutableListOf<String>()
        var i = 0
        // Peeling stops at the first non-flag, so a later -s stays in the preview; a trailing -s
        // with no value is kept as a flag.
        while (i < args.size && args[i].startsWith("-")) {
            if (args[i] == "-s" && i + 1 < args.size) {
                serial = args[i + 1]
                i += 2
                continue
            }
            previewArgs += args[i]
            i++
        }
        // Example: [-s, emulator-5554, -v, kill] gives (emulator-5554, "-v kill").
        return serial to preview(previewArgs + args.drop(i))
    }
}
