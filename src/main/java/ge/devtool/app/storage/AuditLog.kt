package ge.devtool.app.storage

import java.io.File
import java.time.Instant

/** Appends one tab-separated line per audited command to `audit.log` in the data folder. */
object AuditLog {
    fun log(kind: String, label: String, serial: String?, preview: String) {
        val line = listOf(Instant.now().toString(), kind, label, serial ?: "-", preview).joinToString("\t")
        File(AppPaths.dir(), "audit.log").appendText(line + "\n")
    }
}
