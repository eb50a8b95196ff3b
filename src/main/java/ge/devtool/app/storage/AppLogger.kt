package ge.devtool.app.storage

/** Logs one line per call on stderr (`LEVEL tag: message`), followed by the stack trace when given. */
object AppLogger {
    fun d(tag: String, message: String, throwable: Throwable? = null) = log("DEBUG", tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = log("INFO", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log("WARN", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log("ERROR", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("$level $tag: $message")
        throwable?.printStackTrace()
    }
}
