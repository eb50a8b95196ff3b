package ge.devtool.app.storage

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One value kept as JSON in [filename] under [baseDir]: [load] reads it into [state], [save] writes
 * it at once and [saveAsync] writes it in the background, in call order.
 */
class ConfigStore<T>(
    filename: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    baseDir: File = AppPaths.dir(),
) {
    private val file = File(baseDir, filename)
    private val _state = MutableStateFlow(default)
    val state: StateFlow<T> = _state.asStateFlow()
    val value: T get() = _state.value

    // One thread's worth of IO: queued writes run one at a time, in the order they were launched.
    private val writes = supervisedScope(Dispatchers.IO.limitedParallelism(1))

    /** Reads the file into [state]; a missing or unreadable file gives the default. */
    fun load(): T {
        val loaded = if (!file.exists()) {
            AppLogger.i(TAG, "${file.name} not found, using defaults")
            default
        } else {
            try {
                JSON.decodeFromString(serializer, file.readText())
            } catch (e: Exception) {
                AppLogger.e(TAG, "couldn't read ${file.name}, using defaults", e)
                default
            }
        }
        _state.value = loaded
        return loaded
    }

    fun save(v: T) {
        _state.value = v
        write(v)
    }

    fun saveAsync(v: T) {
        _state.value = v
        writes.launch { write(v) }
    }

    private fun write(v: T) {
        try {
            PrivateFiles.writeText(file, JSON.encodeToString(serializer, v))
        } catch (e: Exception) {
            AppLogger.e(TAG, "couldn't write ${file.name}", e)
        }
    }

    private companion object {
        const val TAG = "ConfigStore"
        val JSON = Json {
            // Lets a file written by another version still load.
            ignoreUnknownKeys = true
            prettyPrint = true
        }
    }
}
