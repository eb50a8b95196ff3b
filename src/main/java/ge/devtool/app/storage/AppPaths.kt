package ge.devtool.app.storage

import java.io.File

/** Where the app keeps its data: the `devtool.home` setting, else `~/.devtool`. */
object AppPaths {
    /** The data folder, read anew on each call and created when missing. */
    fun dir(): File {
        val dir = System.getProperty("devtool.home")?.let(::File)
            ?: File(System.getProperty("user.home"), ".devtool")
        dir.mkdirs()
        return dir
    }

    /** The UI prefs file. */
    fun uiPrefsFile(): File = File(dir(), "ui_prefs.json")
}
