package app.plugins

/** The stored licence state. No key exists for more than the first tier, so that is the licence. */
class DevToolState {
    fun license(): License? = License(LicenseTier.entries.first())

    fun isRestricted(): Boolean = false
}
