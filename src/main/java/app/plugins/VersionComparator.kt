package app.plugins

/** Compares dot-separated numeric versions; missing parts count as 0. */
object VersionComparator {
    /** True when [a] is newer than [b]. */
    fun isNewer(a: String, b: String): Boolean {
        val left = a.split('.')
        val right = b.split('.')
        for (i in 0 until maxOf(left.size, right.size)) {
            val x = left.getOrNull(i)?.toIntOrNull() ?: 0
            val y = right.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x > y
        }
        return false
    }
}

/** Refuses a catalog entry older than the installed version. */
object VersionGuard {
    fun olderReason(info: PluginInfo): String? {
        val installed = PluginStore.installedVersion(info.id) ?: return null
        return if (VersionComparator.isNewer(installed, info.version)) {
            "v$installed is installed; v${info.version} is older"
        } else {
            null
        }
    }
}

/** Refuses a catalog entry that needs a newer build of the app. */
object CompatibilityCheck {
    /** This build's version (the project version). */
    private const val APP_VERSION = "1.4.0"

    fun tooNewReason(info: PluginInfo): String? {
        val min = info.minAppVersion ?: return null
        return if (VersionComparator.isNewer(min, APP_VERSION)) {
            "${info.name} needs app version $min or newer (this is $APP_VERSION)"
        } else {
            null
        }
    }

    fun isCompatible(info: PluginInfo): Boolean = tooNewReason(info) == null
}
