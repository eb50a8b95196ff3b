package app.plugins

import app.plugins.PluginRepository.InstallResult
import app.plugins.PluginRepository.ManifestResult
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.supervisedScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

class PluginMarketplaceViewModel(
    private val installer: (PluginInfo, (Float) -> Unit) -> InstallResult =
        { info, onProgress -> PluginRepository.install(info, onProgress) },
    private val onChanged: () -> Unit = { PluginRegistry.reload() },
) {
    private val scope = supervisedScope()

    private val _manifest = MutableStateFlow<PluginManifest?>(null)
    private val _plugins = MutableStateFlow<List<PluginInfo>>(emptyList())
    private val _loading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _installingIds = MutableStateFlow(emptySet<String>())
    private val _progress = MutableStateFlow(emptyMap<String, Float>())
    private val _failures = MutableStateFlow(emptyMap<String, String>())
    private val _statusMessage = MutableStateFlow<String?>(null)
    private val _changeCount = MutableStateFlow(0)

    private val manifest: StateFlow<PluginManifest?> = _manifest.asStateFlow()

    /** Catalog entries. */
    val plugins: StateFlow<List<PluginInfo>> = _plugins.asStateFlow()
    val isLoading: StateFlow<Boolean> = _loading.asStateFlow()
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    val installingIds: StateFlow<Set<String>> = _installingIds.asStateFlow()
    val progress: StateFlow<Map<String, Float>> = _progress.asStateFlow()
    val failures: StateFlow<Map<String, String>> = _failures.asStateFlow()

    /** Last status text; the same text is also posted to [AppNotifications]
     *  from [postStatus]. */
    private val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()
    /** Bumps whenever a plugin is installed, updated, or uninstalled. */
    val changeCount: StateFlow<Int> = _changeCount.asStateFlow()

    /** Status text plus the app-wide notification. */
    private fun postStatus(
        message: String,
        type: StatusType = StatusType.INFO,
        detail: String? = null,
    ) {
        _statusMessage.value = message
        AppNotifications.post(PluginNotice(message, type, detail))
    }

    fun refresh(force: Boolean = false) {
        // A call made while _loading is true starts nothing, even when force is set; the flag is
        // taken before the launch, so a second call made meanwhile is refused too.
        if (_loading.compareAndSet(false, true)) {
            scope.launch {
                _errorMessage.value = null
                when (val result = PluginRepository.fetchManifest()) {
                    is ManifestResult.Loaded -> {
                        _manifest.value = result.manifest
                        _plugins.value = PluginListMapper.map(result.manifest.plugins)
                        PluginListSync.sync(_plugins.value)
                        // A single snapshot feeds the prepared summary
                        when (val prepared = InstallLock.prepare(result, force, InstallLock.snapshot())) {
                            // A null from prepare means there is nothing to report, so no status
                            // is posted.
                            null -> Unit
                            else -> {
                                val (summary, type) = prepared
                                // Only a WARNING summary marks the install lock busy; other types
                                // just post the status.
                                if (type == StatusType.WARNING) InstallLock.setBusy(true)
                                postStatus(
                                    summary,
                                    type,
                                )
                            }
                        }
                    }

                    is ManifestResult.Failed -> {
                        _errorMessage.value = result.error
                        postStatus(
                            "Could not load the plugin manifest",
                            StatusType.ERROR,
                            result.error,
                        )
                    }
                }
            }.invokeOnCompletion {
                // Cleared however the refresh ends, a throw included, so the next one is not blocked.
                _loading.value = false
            }
        }
    }

    /**
     * Installs version-checked manifest entries WITHOUT touching the
     * [plugins] list. The installer runs synchronously on the calling
     * thread, and no per-plugin status is posted.
     *
     * Returns (installed names, skipped names).
     */
    fun installAll(items: List<PluginInfo>): Pair<List<String>, List<String>> {
        val installed = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        for (item in items) {
            // Both guards must return null. Unlike rejectOlderVersion and rejectTooNew, a refusal
            // here writes nothing to the failure map and posts no status; the name just goes to
            // the skipped list.
            if (VersionGuard.olderReason(item) == null &&
                CompatibilityCheck.tooNewReason(item) == null
            ) {
                // The progress callback is empty, so bulk installs never appear in the progress
                // map.
                when (val result = installer(item) { }) {
                    is InstallResult.Installed -> {
                        val current = PluginStore.installedVersion(item.id)
                        // The entry is saved only when nothing is stored yet or the catalog
                        // version is newer than the stored one. With an equal or older stored
                        // version nothing is saved, but the name is still listed as installed.
                        if (current == null || VersionComparator.isNewer(item.version, current)) {
                            finishInstall(item, result, notify = false)
                        }
                        installed += item.name
                    }

                    else -> skipped += item.name
                }
            } else {
                skipped += item.name
            }
        }
        return installed to skipped
    }

    private fun installPlugin(info: PluginInfo) {
        // The compatibility refusal happens before the id is added, so a refused plugin never
        // shows up in installingIds.
        if (rejectTooNew(info)) return
        // Atomic check+add: a request for an id that is already installing
        // is dropped.
        val previous = _installingIds.getAndUpdate { it + info.id }
        // getAndUpdate hands back the set as it was before this id was added. If the id was
        // already there, the coroutine that added it first owns it and will remove it in its
        // finally block, so returning here leaves that entry alone.
        if (info.id in previous) return
        scope.launch {
            try {
                // The entry starts at 0 so progress shows before the installer's first callback.
                // Clearing the old failure means only this attempt's outcome is shown.
                _progress.update { it + (info.id to 0f) }
                _failures.update { it - info.id }
                when (val result = installer(info) { p -> _progress.update { it + (info.id to p) } }) {
                    is InstallResult.Installed -> finishInstall(info, result)
                    is InstallResult.Failed ->
                        markFailed(info, "Failed to install ${info.name}", result.error)

                    is InstallResult.Corrupted -> {
                        val detail = "The download was corrupted (its checksum doesn't match the " +
                            "catalog), so it wasn't installed. Try again. " +
                            "(expected ${result.expected.take(12)}…, got ${result.actual.take(12)}…)"
                        markFailed(info, "${info.name}: download corrupted", detail)
                    }
                }
            } catch (ce: CancellationException) {
                // Cancellation is not an install failure
                throw ce
            } catch (e: Exception) {
                // Unexpected errors still land in the failure map, with the
                // full cause in the log
                AppLogger.e("PluginMarketplaceVM", "Plugin install failed: ${info.id}", e)
                // An exception without a message falls back to its class name, for example
                // "IllegalStateException".
                val reason = e.message ?: e.javaClass.simpleName
                markFailed(info, "Failed to install ${info.name}", reason)
            } finally {
                // This runs on success, failure and cancellation alike. Without it the id would
                // stay in installingIds, and every later request for it would stop at the check
                // above.
                _installingIds.update { it - info.id }
                _progress.update { it - info.id }
            }
        }
    }

    private fun finishInstall(
        info: PluginInfo,
        result: InstallResult.Installed,
        notify: Boolean = true,
    ) = synchronized(InstallLock.lock()) {
        // Re-read inside the lock
        val preExisting = PluginStore.installedEntry(info.id)
        val wasInstalled = info.id in InstalledIds.flow.value && !PluginRegistry.isTurnedOff(info.id)
        PluginStore.save(info, result.path, result.checksum)
        onChanged()
        if (preExisting != null) {
            // Stored now and once more from the worker queue
            PluginCache.store(info.id, preExisting.version)
            DatabaseWorkers.worker.post { PluginCache.store(info.id, preExisting.version) }
        }
        // Enables the plugin on a first install, when it was active before the update, or when it
        // is already in enabledFlow. A turned-off plugin that is not in enabledFlow stays off
        // after an update.
        if (preExisting == null || wasInstalled || info.id in PluginRegistry.enabledFlow.value) {
            PluginRegistry.enable(info.id)
        }
        PluginListSync.refresh()
        _changeCount.value = _changeCount.value + 1
        if (notify) {
            val action = if (preExisting == null) "Installed" else "Updated"
            postStatus("$action ${info.name} v${info.version}", StatusType.SUCCESS)
        }
    }

    /**
     * Records the failure. When an earlier version is still installed, the
     * status says that version was kept instead of a bare failure message.
     */
    private fun markFailed(info: PluginInfo, message: String, detail: String) {
        _failures.update { it + (info.id to detail) }
        // A failing lookup is logged and treated as null, so the failure status is still posted,
        // with the bare message.
        val installedVersion = runCatching { PluginStore.installedVersion(info.id) }
            .onFailure { e -> AppLogger.w("PluginMarketplaceVM", "installed version lookup failed for ${info.id}", e) }
            .getOrNull()
        postStatus(
            if (installedVersion == null) message
            else "${info.name} not updated: v$installedVersion kept",
            StatusType.ERROR,
            detail,
        )
    }

    /** Downgrade guard: records the refusal reason in the failure map and
     *  the status. */
    private fun rejectOlderVersion(info: PluginInfo): Boolean {
        val reason = VersionGuard.olderReason(info) ?: return false
        _failures.update { it + (info.id to reason) }
        postStatus("${info.name}: older version refused", StatusType.ERROR, reason)
        return true
    }

    /** Compatibility guard: refuses a plugin that needs a newer app build,
     *  with the reason CompatibilityCheck built. */
    private fun rejectTooNew(info: PluginInfo): Boolean {
        val reason = CompatibilityCheck.tooNewReason(info) ?: return false
        _failures.update { it + (info.id to reason) }
        postStatus("${info.name}: needs a newer app", StatusType.ERROR, reason)
        return true
    }

    fun reloadManifest() {
        // Runs onChanged on the IO dispatcher rather than on the scope's own dispatcher.
        scope.launch(Dispatchers.IO) { onChanged() }
    }

    fun updatePlugin(info: PluginInfo) {
        // Updating must never downgrade an installed plugin
        if (rejectOlderVersion(info)) return
        installPlugin(info)
    }

    /** Starts the uninstall and returns the running [Job]. */
    fun uninstallPlugin(id: String): Job = scope.launch {
        if (PluginRegistry.uninstall(id)) {
            // Counts only uninstalls that PluginRegistry reports as successful.
            _changeCount.value = _changeCount.value + 1
            postStatus("Uninstalled plugin $id", StatusType.SUCCESS)
        } else {
            postStatus("Failed to uninstall $id", StatusType.ERROR)
        }
    }

    /** Catalog entry by id, or null. */
    fun findPlugin(id: String): PluginInfo? =
        _plugins.value.firstOrNull { it.id == id }

    /**
     * Installed path for [id], or null when [id] is absent from the catalog
     * or the plugin is not compatible with this build.
     */
    fun findInstalledPath(id: String): String? {
        val info = findPlugin(id) ?: return null
        return if (CompatibilityCheck.isCompatible(info)) PluginStore.installedPath(id, info) else null
    }
}
