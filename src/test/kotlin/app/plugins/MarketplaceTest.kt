/*
 * Drives the plugin marketplace end to end against a catalog built in a temp folder.
 * PluginMarketplaceViewModel refreshes the manifest, installs, refuses and uninstalls, and the
 * tests observe results through AppNotifications.status, the view model's flows, PluginStore and
 * PluginRegistry. The devtool.catalog property chooses the manifest and is restored by
 * withCatalog. Smaller tests cover PluginRepository.install on a corrupted download, the refresh
 * summary from InstallLock.prepare, PluginListMapper's newest-per-id choice and the caching in
 * InstalledPluginsFile.
 */
package app.plugins

import app.plugins.PluginRepository.InstallResult
import ge.devtool.app.storage.AppNotifications
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class MarketplaceTest {
    private val bad = "0".repeat(64)

    /** A folder with a JAR naming [MarketPlugin] and a manifest.json offering it as market 1.0. */
    private fun catalog(): Pair<File, PluginInfo> {
        val dir = createTempDirectory().toFile()
        val jar = File(dir, "market.jar")
        JarOutputStream(jar.outputStream()).use {
            // The services entry names MarketPlugin as the jar's PluginDescriptor, so loading the
            // jar yields that class.
            it.putNextEntry(JarEntry("META-INF/services/ge.devtool.app.plugin.api.PluginDescriptor"))
            it.write("app.plugins.MarketPlugin\n".toByteArray())
        }
        // The digest is taken from the finished jar bytes, so the manifest's sha256 matches what
        // gets downloaded.
        val sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar.readBytes()))
        val info = PluginInfo("market", "Market", "1.0", "market.jar", sha)
        File(dir, "manifest.json").writeText("""{"plugins":[{"id":"market","name":"Market","version":"1.0","url":"market.jar","sha256":"$sha"}]}""")
        // The manifest lists the relative "market.jar", but the expected info holds the absolute
        // URI. The equality check after refresh shows the URL is resolved against the manifest's
        // location.
        return dir to info.copy(url = jar.toURI().toString())
    }

    private inline fun withCatalog(url: String?, block: () -> Unit) {
        val old = System.getProperty("devtool.catalog")
        // Set or cleared so that the code under test sees exactly the catalog given, including
        // none at all.
        if (url == null) System.clearProperty("devtool.catalog") else System.setProperty("devtool.catalog", url)
        try {
            block()
        } finally {
            // The old value is put back, or the property is cleared if there was none, so other
            // tests are unaffected.
            if (old == null) System.clearProperty("devtool.catalog") else System.setProperty("devtool.catalog", old)
        }
    }

    private fun status() = AppNotifications.status.value?.message

    @Test
    fun `the marketplace refreshes, installs, refuses, uninstalls and installs all`() = runBlocking {
        val (dir, info) = catalog()
        withCatalog(File(dir, "manifest.json").toURI().toString()) {
            registry(null) {
                try {
                    val vm = PluginMarketplaceViewModel()
                    // Forcing makes the refresh post "All plugins are up to date" even when
                    // nothing is installed, which the next line waits for.
                    vm.refresh(force = true)
                    AppNotifications.status.await { it?.message == "All plugins are up to date" }
                    assertEquals(listOf(info), vm.plugins.value)
                    vm.updatePlugin(info)
                    AppNotifications.status.await { it?.message == "Installed Market v1.0" }
                    // The status can be posted before installingIds clears, so both are awaited
                    // before the files are checked.
                    vm.installingIds.await { it.isEmpty() }
                    val jar = File(PluginStore.installedEntry("market")!!.path)
                    assertContentEquals(File(dir, "market.jar").readBytes(), jar.readBytes())
                    assertIs<MarketPlugin>(PluginRegistry.findPlugin("market"))
                    assertTrue(PluginRegistry.isEnabled("market"))
                    assertEquals(jar.path, vm.findInstalledPath("market"))

                    // A mismatched digest leaves v1.0 in place and writes no 1.1 jar.
                    vm.updatePlugin(info.copy(version = "1.1", sha256 = bad))
                    AppNotifications.status.await { it?.message == "Market not updated: v1.0 kept" }
                    assertTrue(vm.failures.value["market"]!!.startsWith("The download was corrupted"))
                    assertFalse(PluginStore.jarFile("market", "1.1").exists())
                    // An older version is refused before any download, so its failure can be read
                    // without waiting.
                    vm.updatePlugin(info.copy(version = "0.9"))
                    assertEquals("v1.0 is installed; v0.9 is older", vm.failures.value["market"])
                    vm.updatePlugin(info.copy(minAppVersion = "9"))
                    // minAppVersion "9" is above this app's 1.4.0, so the install is refused with
                    // that reason.
                    assertEquals("Market needs app version 9 or newer (this is 1.4.0)", vm.failures.value["market"])
                    assertEquals("Market: needs a newer app", status())

                    // join waits for the uninstall job, so the removal can be checked right away.
                    vm.uninstallPlugin("market").join()
                    assertEquals("Uninstalled plugin market", status())
                    assertFalse(jar.exists())
                    assertNull(PluginRegistry.findPlugin("market"))
                    assertNull(vm.findInstalledPath("market"))
                    val all = listOf(info, info.copy(name = "Old", version = "0.9"), info.copy(name = "New", minAppVersion = "9"))
                    // installAll returns installed names and skipped names. Old is older than the
                    // installed version, and New needs a newer app.
                    assertEquals(listOf("Market") to listOf("Old", "New"), vm.installAll(all))
                    assertTrue(PluginRegistry.isEnabled("market"))
                } finally {
                    // Cleanup undoes the registry entry, the synced list, the installed-plugins
                    // file, the plugins folder and the catalog folder.
                    PluginRegistry.uninstall("market")
                    PluginListSync.sync(emptyList())
                    home("installed_plugins.json").delete()
                    home("plugins").deleteRecursively()
                    dir.deleteRecursively()
                }
            }
        }
    }

    @Test
    fun `a corrupted download of the installed version keeps its JAR`() {
        val (dir, info) = catalog()
        try {
            val ok = assertIs<InstallResult.Installed>(PluginRepository.install(info) {})
            // Reinstalling the same version with a wrong digest yields Corrupted, and the jar from
            // the good install survives.
            assertIs<InstallResult.Corrupted>(PluginRepository.install(info.copy(sha256 = bad)) {})
            assertTrue(File(ok.path).exists())
        } finally {
            home("plugins").deleteRecursively()
            dir.deleteRecursively()
        }
    }

    @Test
    fun `without a catalog the refresh reports an error`() = runBlocking {
        withCatalog(null) {
            val vm = PluginMarketplaceViewModel()
            // Without a catalog, the refresh posts an error notice and sets errorMessage to the
            // same detail.
            vm.refresh()
            val notice = PluginNotice("Could not load the plugin manifest", StatusType.ERROR, "No plugin catalog is configured")
            AppNotifications.status.await { it == notice }
            assertEquals("No plugin catalog is configured", vm.errorMessage.value)
        }
    }

    @Test
    fun `the catalog summary and the newest entry per id`() {
        // Builds minimal entries with an empty url and digest, enough for version comparisons.
        fun pi(id: String, version: String) = PluginInfo(id, id.uppercase(), version, "", "")
        val loaded = PluginRepository.ManifestResult.Loaded(PluginManifest(listOf(pi("a", "2.0"), pi("b", "1.0"))))
        fun prepare(installed: Map<String, String>, force: Boolean = false, busy: Boolean = false) =
            InstallLock.prepare(loaded, force, InstallLock.Snapshot(installed, busy))
        // "gone" is installed but no longer in the catalog. The warning is the result even though
        // "a" also has an update.
        assertEquals("gone no longer offered" to StatusType.WARNING, prepare(mapOf("gone" to "1", "a" to "1")))
        assertEquals("1 plugin update(s) available" to StatusType.INFO, prepare(mapOf("a" to "1.9")))
        // "2" and "2.0" count as the same version, so there is no summary unless forced.
        assertNull(prepare(mapOf("a" to "2")))
        assertEquals("All plugins are up to date" to StatusType.INFO, prepare(mapOf("a" to "2"), force = true))
        // While an install is busy, prepare reports nothing.
        assertNull(prepare(mapOf("a" to "1.9"), busy = true))
        // Versions compare numerically, so 2.10 beats 2.9 and 2. The result lists a before b even
        // though b comes first.
        val mapped = PluginListMapper.map(listOf(pi("b", "1"), pi("a", "2.9"), pi("a", "2.10"), pi("a", "2")))
        assertEquals(listOf("a" to "2.10", "b" to "1"), mapped.map { it.id to it.version })
    }

    @Test
    fun `the installed plugins file is cached until it changes and a bad file reads as empty`() {
        val file = kotlin.io.path.createTempFile().toFile()
        try {
            val one = InstalledPlugins(mapOf("a" to InstalledPlugin("a", "A", "1.0", "p", "c")))
            InstalledPluginsFile.save(one, file)
            assertEquals(one, InstalledPluginsFile.load(file))
            val time = file.lastModified()
            fun rewrite(from: String, to: String, modified: Long): String? {
                file.writeText(file.readText().replace(from, to))
                file.setLastModified(modified)
                return InstalledPluginsFile.load(file).plugins["a"]?.version
            }
            // The text changed but the timestamp did not, so the cached 1.0 is returned.
            assertEquals("1.0", rewrite("1.0", "2.0", time))
            assertEquals("3.0", rewrite("2.0", "3.0", time + 2000))
            // The timestamp is the same as the last load, yet the longer text is reread, so the
            // cache check covers more than the timestamp.
            assertEquals("3.10", rewrite("3.0", "3.10", time + 2000))
            file.writeText("{bad")
            // Malformed JSON loads as an empty InstalledPlugins instead of throwing.
            assertEquals(InstalledPlugins(), InstalledPluginsFile.load(file))
        } finally {
            file.delete()
        }
    }
}
