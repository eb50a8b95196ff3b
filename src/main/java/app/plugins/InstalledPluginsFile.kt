package app.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.PrivateFiles
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Reads and writes the installed plugins file, caching the parsed result so
 * repeated reads of an unchanged file skip re-parsing. The cache is dropped whenever
 * the file is written, and a changed path, modification time, or length forces a
 * fresh read.
 */
internal object InstalledPluginsFile {
	
	private val JSON = Json {
		// Lets a file carrying extra fields still load.
		ignoreUnknownKeys = true
		prettyPrint = true
	}
	
	@Volatile
	private var cache: CacheEntry? = null
	
	private class CacheEntry(
		val path: String,
		val lastModified: Long,
		val length: Long,
		val plugins: InstalledPlugins,
	)
	
	fun load(file: File): InstalledPlugins {
		/**
		 * A missing file gives empty plugins and leaves the cache unchanged.
		 */
		if (!file.exists()) return InstalledPlugins()
		val lastModified = file.lastModified()
		val length = file.length()
		cache?.let { entry ->
			if (entry.path == file.path &&
				entry.lastModified == lastModified &&
				entry.length == length
			) {
				return entry.plugins
			}
		}
		return try {
			val content = file.readText()
			val plugins = JSON.decodeFromString(InstalledPlugins.serializer(), content)
			// Cached only after a successful parse; a bad file is re-read on every load and yields
			// empty plugins.
			cache = CacheEntry(file.path, lastModified, length, plugins)
			plugins
		} catch (error: Exception) {
			AppLogger.e("InstalledPluginsFile", "failed to load installed plugins", error)
			InstalledPlugins()
		}
	}
	
	fun save(plugins: InstalledPlugins, file: File) {
		try {
			// Dropped first so a failed write leaves no stale entry.
			cache = null
			PrivateFiles.writeText(file, JSON.encodeToString(InstalledPlugins.serializer(), plugins))
			// Modification time and length are taken after writing so the next load hits the
			// cache.
			cache = CacheEntry(file.path, file.lastModified(), file.length(), plugins)
		} catch (error: Exception) {
			AppLogger.e("InstalledPluginsFile", "failed to save installed plugins", error)
		}
	}
}
