/*
 * Replaces a SYSTEM theme with LIGHT; other prefs pass through unchanged.
 */
package app.plugins

internal fun withMigratedTheme(prefs: UiPrefs): UiPrefs =
    if (prefs.themeMode == ThemeMode.SYSTEM) prefs.copy(themeMode = ThemeMode.LIGHT) else prefs
