/*
 * Keeps one persisted UiPrefs value and exposes it as a StateFlow. At startup the store loads the
 * saved file, rewrites a SYSTEM theme to LIGHT, and saves only if that changed something. Every
 * setter copies the current value, alters one group of fields, and hands the result to saveAsync.
 */
package app.plugins

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.flow.StateFlow

/**
 * Persisted UI layout settings for the shell.
 */
object UiPrefsStore {
    /**
     * Reference values used by resetLayout to reset the layout fields.
     */
    private val defaults = UiPrefs()

    /**
     * Built when the object is first accessed; load must run before migration reads the persisted
     * value.
     */
    private val store: ConfigStore<UiPrefs> = ConfigStore(
        filename = AppPaths.uiPrefsFile().name,
        serializer = UiPrefs.serializer(),
        default = UiPrefs(),
        baseDir = AppPaths.uiPrefsFile().parentFile
    ).also { it.load() }.also { persisted ->
        val migrated = withMigratedTheme(persisted.value)
        // Skipping an unchanged value avoids a write on every start.
        if (migrated != persisted.value) persisted.saveAsync(migrated)
    }

    val state: StateFlow<UiPrefs> = store.state

    fun setNavigationPosition(navigationPosition: NavigationPosition) {
        store.saveAsync(store.value.copy(navigationPosition = navigationPosition))
    }

    fun setThemeMode(themeMode: ThemeMode) {
        store.saveAsync(store.value.copy(themeMode = themeMode))
    }

    /**
     * Limits a scale to 0.85..1.25, so 1.3 becomes 1.25 and 0.5 becomes 0.85.
     */
    fun clampScale(value: Float): Float =
        value.coerceIn(0.85f, 1.25f)

    /**
     * Font scale has a wider upper bound than clampScale: 1.6 is stored as 1.4.
     */
    fun setFontScale(value: Float) {
        store.saveAsync(store.value.copy(fontScale = value.coerceIn(0.85f, 1.4f)))
    }

    fun setWorkspaceWindow(window: WorkspaceWindow) {
        // An equal window is not saved again, so repeated calls with the same window cause no
        // write.
        if (store.value.workspaceWindow != window) {
            store.saveAsync(store.value.copy(workspaceWindow = window))
        }
    }

    fun setPluginTabOrder(ids: List<String>) {
        store.saveAsync(store.value.copy(pluginTabOrder = TabOrder.apply(store.value.pluginTabOrder, ids)))
    }

    fun moveTab(defaultIds: List<String>, from: Int, to: Int) {
        val moved = TabOrder.move(store.value.pluginTabOrder, defaultIds, from, to)
        store.saveAsync(store.value.copy(pluginTabOrder = moved))
    }

    fun setKeepComputerAwake(enabled: Boolean) {
        store.saveAsync(store.value.copy(keepComputerAwake = enabled))
    }

    fun resetLayout() {
        // Restores the default layout; keepComputerAwake and workspaceWindow keep their current values.
        val current = store.value
        store.saveAsync(
            current.copy(
                navigationPosition = defaults.navigationPosition,
                themeMode = defaults.themeMode,
                fontScale = defaults.fontScale,
                displayScale = defaults.displayScale,
                density = defaults.density,
                pluginTabOrder = defaults.pluginTabOrder,
            )
        )
    }

    /**
     * Any position other than SIDE switches to SIDE; SIDE switches back to TOP.
     */
    fun toggleNavigationPosition() {
        setNavigationPosition(
            if (store.value.navigationPosition == NavigationPosition.SIDE) {
                NavigationPosition.TOP
            } else {
                NavigationPosition.SIDE
            }
        )
    }
}
