package ge.devtool.app.storage

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/** Writes files that only their owner may read, replacing the old content in one step. */
object PrivateFiles {
    fun writeText(file: File, text: String) {
        val dir = file.absoluteFile.parentFile.toPath()
        Files.createDirectories(dir)
        // The temp file sits beside the target so the move stays on one file system.
        val tmp = Files.createTempFile(dir, file.name, ".tmp")
        try {
            if ("posix" in FileSystems.getDefault().supportedFileAttributeViews()) {
                Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"))
            }
            Files.writeString(tmp, text)
            Files.move(tmp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // Only left behind when writing or moving failed.
            Files.deleteIfExists(tmp)
        }
    }
}
