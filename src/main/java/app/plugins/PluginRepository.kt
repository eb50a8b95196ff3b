package app.plugins

import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.net.URL
import java.net.URLClassLoader
import java.security.MessageDigest
import java.util.HexFormat
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * The plugin catalog, downloads and the loading of installed JARs. Discovery also locks this
 * object.
 */
object PluginRepository {
    private const val TAG = "PluginRepository"

    private val json = Json { ignoreUnknownKeys = true }

    private val _pluginIds = MutableStateFlow(emptySet<String>())

    /** Ids whose files are being changed right now. */
    val pluginIdsFlow: StateFlow<Set<String>> = _pluginIds.asStateFlow()

    val installedIds: StateFlow<Set<String>>
        get() = InstalledIds.flow

    /** Descriptors already loaded, by JAR path and checksum. */
    private val loaded = ConcurrentHashMap<Pair<String, String>, List<PluginDescriptor>>()

    sealed class ManifestResult {
        data class Loaded(val manifest: PluginManifest) : ManifestResult()
        data class Failed(val error: String) : ManifestResult()
    }

    sealed class InstallResult {
        data class Installed(val path: String, val checksum: String) : InstallResult()
        data class Failed(val error: String) : InstallResult()
        data class Corrupted(val expected: String, val actual: String) : InstallResult()
    }

    /** Loads the catalog named by the `devtool.catalog` setting; entry URLs come back absolute. */
    fun fetchManifest(): ManifestResult {
        val manifestUrl = System.getProperty("devtool.catalog")
            ?: return ManifestResult.Failed("No plugin catalog is configured")
        return try {
            val text = URL(manifestUrl).openStream().use { it.readBytes().decodeToString() }
            val manifest = json.decodeFromString(PluginManifest.serializer(), text)
            // Entry URLs may be relative to the manifest's own URL
            val base = URI(manifestUrl)
            val plugins = manifest.plugins.map { it.copy(url = base.resolve(it.url).toString()) }
            ManifestResult.Loaded(manifest.copy(plugins = plugins))
        } catch (e: Exception) {
            AppLogger.w(TAG, "could not load the plugin catalog", e)
            ManifestResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Downloads [info] into plugins/ and checks its sha256, reporting progress from 0 to 1. */
    fun install(info: PluginInfo, onProgress: (Float) -> Unit): InstallResult {
        val file = PluginStore.jarFile(info.id, info.version)
        // Downloaded beside the JAR and moved over it only once the checksum matches, so an
        // installed JAR of the same version survives a bad download.
        val part = File(file.path + ".part")
        _pluginIds.update { it + info.id }
        try {
            file.parentFile.mkdirs()
            val digest = MessageDigest.getInstance("SHA-256")
            val connection = URL(info.url).openConnection()
            // -1 when the size is unknown; progress then jumps to 1 at the end
            val total = connection.contentLengthLong
            connection.getInputStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        done += n
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
            onProgress(1f)
            val actual = HexFormat.of().formatHex(digest.digest())
            if (!actual.equals(info.sha256, ignoreCase = true)) {
                part.delete()
                return InstallResult.Corrupted(info.sha256, actual)
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return InstallResult.Installed(file.path, actual)
        } catch (e: IOException) {
            AppLogger.w(TAG, "download failed: ${info.id}", e)
            part.delete()
            return InstallResult.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            _pluginIds.update { it - info.id }
        }
    }

    /** Descriptors from the installed JARs, except those of [classpathIds]. */
    fun resolveEnabled(useCache: Boolean, classpathIds: Set<String>): List<PluginDescriptor> =
        PluginStore.installed().plugins.values
            .filter { it.id !in classpathIds }
            .flatMap { entry ->
                val key = entry.path to entry.checksum
                loaded[key]?.takeIf { useCache } ?: load(entry).also { loaded[key] = it }
            }

    private fun load(entry: InstalledPlugin): List<PluginDescriptor> {
        val jar = File(entry.path)
        val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), PluginDescriptor::class.java.classLoader)
        return SafeLoader.collectSafely(ServiceLoader.load(PluginDescriptor::class.java, loader).iterator(), TAG) {}
    }

    fun invalidate() {
        loaded.clear()
    }

    fun clear() {
        loaded.clear()
        _pluginIds.value = emptySet()
    }
}
