/*
 * Tests UI preference storage, the plugin notification sync, the support mail link and the
 * title-bar double-click action. UiPrefsStore is a shared, file-backed singleton, so the companion
 * seeds the prefs file before anything loads it and deletes it afterwards, and the first test
 * restores every preference it changed. Persistence is checked by polling the file through stored
 * until it matches, for up to ten seconds.
 */
package app.plugins

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AppPaths
import kotlin.test.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class SettingsTest {
    companion object {
        /** Written before anything loads UiPrefsStore, so its first load meets a SYSTEM theme. */
        @JvmStatic
        @BeforeAll
        fun seed() = AppPaths.uiPrefsFile().writeText("""{"themeMode":"SYSTEM","fontScale":1.1}""")

        @JvmStatic
        @AfterAll
        fun clean() {
            AppPaths.uiPrefsFile().delete()
        }
    }

    /** Waits until the prefs file holds what [p] accepts. */
    private suspend fun stored(p: (UiPrefs) -> Boolean) = withTimeout(10_000) {
        // Unknown keys are ignored and any read or decode failure counts as false, so a partly
        // written file just means another 10 ms wait.
        val json = Json { ignoreUnknownKeys = true }
        while (!runCatching { p(json.decodeFromString(UiPrefs.serializer(), AppPaths.uiPrefsFile().readText())) }.getOrDefault(false)) delay(10)
    }

    @Test
    fun `UI settings persist each setter, migrate SYSTEM, clamp fonts, order tabs and keep the window`() = runBlocking {
        val s = UiPrefsStore
        // The seeded SYSTEM theme loads as LIGHT, and the migrated value is written back with the
        // seeded 1.1 font scale.
        assertEquals(ThemeMode.LIGHT, s.state.value.themeMode)
        stored { it.themeMode == ThemeMode.LIGHT && it.fontScale == 1.1f }
        val before = s.state.value
        val window = WorkspaceWindow(1, 2, 300, 400)
        try {
            s.setNavigationPosition(NavigationPosition.SIDE)
            s.setThemeMode(ThemeMode.DARK)
            s.setFontScale(2f)
            s.setWorkspaceWindow(window)
            s.setKeepComputerAwake(false)
            // A new order goes in front of the old one: [b, a] then [c] gives [c, b, a].
            s.setPluginTabOrder(listOf("b", "a"))
            s.setPluginTabOrder(listOf("c"))
            assertEquals(listOf("c", "b", "a"), s.state.value.pluginTabOrder)
            // Moving index 2 to 0 among a, b and d leaves the stored order d, b, a, c.
            s.moveTab(listOf("a", "b", "d"), 2, 0)
            // A font scale of 2 is stored clamped to 1.4, and 0.1 below becomes 0.85.
            val set = before.copy(NavigationPosition.SIDE, ThemeMode.DARK, 1.4f, keepComputerAwake = false,
                workspaceWindow = window, pluginTabOrder = listOf("d", "b", "a", "c"))
            assertEquals(set, s.state.value)
            stored { it == set }
            s.setFontScale(0.1f)
            assertEquals(0.85f, s.state.value.fontScale)
            s.toggleNavigationPosition()
            assertEquals(NavigationPosition.TOP, s.state.value.navigationPosition)
            // resetLayout returns every field to its default except keepComputerAwake and the
            // workspace window.
            s.resetLayout()
            val reset = UiPrefs(keepComputerAwake = false, workspaceWindow = window)
            assertEquals(reset, s.state.value)
            stored { it == reset }
        } finally {
            s.resetLayout()
            s.setNavigationPosition(before.navigationPosition)
            s.setThemeMode(before.themeMode)
            s.setFontScale(before.fontScale)
            s.setPluginTabOrder(before.pluginTabOrder)
            s.setKeepComputerAwake(before.keepComputerAwake)
            stored { it == s.state.value }
        }
    }

    @Test
    fun `notification sync shows the pending then the selected notice and keeps an unchanged one`() = runTest {
        val candidates = MutableStateFlow(setOf("a"))
        // The pending notice's action turns it into a selected notice; a later candidate change
        // keeps that same notice object, and clearing the selection and candidates removes all
        // notices.
        backgroundScope.launch { NotificationSync().collectSelections(candidates, SelectionHandler.selection) }
        runCurrent()
        val pending = AppNotifications.notices.value.single()
        assertEquals("New plugins available: a", pending.message)
        pending.action!!()
        runCurrent()
        val selected = AppNotifications.notices.value.single()
        assertEquals("Plugins selected: a", selected.message)
        candidates.value = setOf("a", "b")
        runCurrent()
        assertSame(selected, AppNotifications.notices.value.single())
        SelectionHandler.show(emptySet())
        candidates.value = emptySet()
        runCurrent()
        assertEquals(emptyList(), AppNotifications.notices.value)
    }

    @Test
    fun `the support mail link encodes subject and body`() = assertEquals(
        "mailto:support@product.example?subject=Crash%20report&body=a%2Bb%20%26%20c%0Aok",
        SupportMailer.buildMailtoUri("Crash report", "a+b & c\nok"),
    )

    @Test
    fun `a title-bar double click toggles the live window between maximized and floating`() {
        val window = WindowState(placement = WindowPlacement.Fullscreen)
        try {
            TitleBarActions.applyDoubleClickAction()
            TitleBarActions.windowState = window
            TitleBarActions.applyDoubleClickAction()
            assertEquals(WindowPlacement.Maximized, window.placement)
            TitleBarActions.applyDoubleClickAction()
            assertEquals(WindowPlacement.Floating, window.placement)
        } finally {
            TitleBarActions.windowState = null
        }
    }
}
