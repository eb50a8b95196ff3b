package ge.devtool.app.storage

/** The operating system the app runs on. */
object HostOs {
    fun isMac(): Boolean = System.getProperty("os.name").lowercase().startsWith("mac")
}
