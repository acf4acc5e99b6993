/*
 * Holds the app list screen's state as one immutable UiState in a StateFlow, and sends one-off
 * UiEvents (messages, open and share requests) through a SharedFlow. In init, stored preferences
 * from prefsStore and the download count from fileServer are fed into that state. User actions
 * update the state right away, save preferences in coroutines, and run longer work on
 * viewModelScope. Any change to the app list, search text, filter or sort order recomputes
 * visibleApps inside the same update, so the shown list never lags behind its inputs. A non-null
 * progress marks work in flight; callers that check hasPendingOperation refuse to start, and each
 * operation clears progress again on success and on failure.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.anguomob.app.share.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * context supplies strings, the package manager and activity starts; backend does the app and file
 * work; prefsStore saves filter, sort and naming rule and publishes them as preferences;
 * fileServer serves files over the local network.
 */
class AppListViewModel(
    private val context: Context,
    private val backend: ApkShareManager,
    private val prefsStore: InstallController,
    private val fileServer: LocalFileServer,
) : ViewModel() {

    /**
     * All writes go through update, which applies its lambda in a compare-and-set loop and may run
     * it more than once, so the lambdas passed to it must stay free of side effects.
     */
    private val uiState = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = uiState.asStateFlow()

    /**
     * tryEmit never suspends: with 16 extra buffer slots it succeeds while there is room, returns
     * false and drops the event once slow collectors fill the buffer, and with no collector at all
     * the event is lost because there is no replay.
     */
    private val eventFlow = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<UiEvent> = eventFlow.asSharedFlow()

    init {
        viewModelScope.launch {
            // Copies the three stored settings into the state on every emission, which is how
            // saved values reach the screen after start.
            prefsStore.preferences.collect { prefs ->
                uiState.update { state ->
                    val updated = state.copy(
                        filterMode = prefs.filterMode,
                        sortOrder = prefs.sortOrder,
                        namingRule = prefs.namingRule
                    )
                    // Filtering uses the already copied state, so the new filter and sort take
                    // effect in this same update.
                    updated.copy(visibleApps = filterApps(updated))
                }
            }
        }
        viewModelScope.launch {
            // Mirrors the server's download count; stopLanShareSession resets it to zero when the
            // session ends.
            fileServer.downloadCount.collect { count ->
                uiState.update { state ->
                    state.copy(downloadCount = count)
                }
            }
        }
        // Each loader launches its own coroutine, so init returns at once and the three loads run
        // independently of each other.
        loadApps()
        loadExportedFiles()
        loadCacheSize()
    }

    fun onNamingRuleChange(namingRule: AppSource) = with(uiState.value) {
        // Compared against the snapshot taken before the update below. Picking the current rule
        // again changes nothing visible and shows no message.
        val shouldToast = this.namingRule != namingRule
        // The sheet is closed in the same update, and the rule is saved asynchronously, so the
        // state changes before the store does.
        uiState.update { it.copy(namingRule = namingRule, namingRuleSheetVisible = false) }
        viewModelScope.launch { prefsStore.setNamingRule(namingRule) }
        if (shouldToast) {
            postMessage(
                context.getString(R.string.source_changed)
            )
        }
    }

    /**
     * The query is kept only in memory, unlike sort and filter, and is stored untrimmed so the
     * text field keeps exactly what was typed.
     */
    fun onSearchQueryChange(query: String) {
        uiState.update { state ->
            val updated = state.copy(searchQuery = query)
            updated.copy(visibleApps = filterApps(updated))
        }
    }

    fun onSortModeChange(order: SortOrder) {
        uiState.update { state ->
            val updated = state.copy(sortOrder = order)
            updated.copy(visibleApps = filterApps(updated))
        }
        viewModelScope.launch {
            prefsStore.setSortOrder(order)
        }
    }

    /**
     * Clearing the old hash and setting loading before the lookup keeps the previous app's
     * certificate from showing. Example: open A, then B before A's lookup returns; A's result
     * arrives while detailApp is B and is dropped, and only B's result applies.
     */
    fun openDetailSheet(app: AppInfo) {
        uiState.update { it.copy(detailApp = app, detailCertSha256 = null, detailLoading = true) }
        viewModelScope.launch {
            val sha256 = backend.getSigningCertSha256(app.packageName)
            uiState.update { state ->
                // Only apply the result if the same app is still shown
                if (state.detailApp?.packageName == app.packageName) {
                    state.copy(detailCertSha256 = sha256, detailLoading = false)
                } else {
                    state
                }
            }
        }
    }

    /**
     * Clearing detailApp makes a getSigningCertSha256 call that is still running discard its
     * result when it returns.
     */
    fun dismissDetailSheet() {
        // detailCertSha256 is left as it is; openDetailSheet resets it before the next app is
        // shown.
        uiState.update { it.copy(detailApp = null, detailLoading = false) }
    }

    fun onFilterModeChange(mode: FilterMode) {
        uiState.update { state ->
            val updated = state.copy(filterMode = mode)
            updated.copy(visibleApps = filterApps(updated))
        }
        viewModelScope.launch {
            prefsStore.setFilterMode(mode)
        }
    }

    /**
     * A pure function of the given state, because it is called inside update lambdas. A query of
     * only spaces trims to empty and matches every app; " cam " trims to "cam" and matches label
     * "Camera" or any package name containing "cam" in any case.
     */
    private fun filterApps(state: UiState): List<AppInfo> {
        val query = state.searchQuery.trim()
        val filtered = state.apps.filter { app ->
            val modeMatch = when (state.filterMode) {
                FilterMode.ALL_APPS -> true
                // A system app with updated=true is kept; a system app with updated=false is
                // hidden.
                FilterMode.USER_APPS -> !app.system || app.updated
                FilterMode.SPLIT_ONLY -> app.split
            }
            val searchMatch = query.isEmpty() ||
                app.label.contains(query, ignoreCase = true) ||
                app.packageName.contains(query, ignoreCase = true)
            modeMatch && searchMatch
        }
        // Kotlin's sortedBy is stable, so apps with equal keys keep the order in which the backend
        // listed them.
        return when (state.sortOrder) {
            SortOrder.NAME_ASC -> filtered.sortedBy { it.label.lowercase(Locale.getDefault()) }
            SortOrder.SIZE_DESC -> filtered.sortedByDescending { it.size }
            SortOrder.RECENT_UPDATED -> filtered.sortedByDescending { it.updatedAt }
        }
    }

    fun dismissShareSheet() = uiState.update { it.copy(shareSheetApp = null) }

    /**
     * Shows a busy message when work is already running, closes the share sheet, then shows a
     * single step of progress while the file is prepared. On success an Open event carries the
     * prepared file's uri and mime type.
     */
    fun shareApp(app: AppInfo, mode: InstallMode) {
        if (hasPendingOperation()) {
            postMessage(context.getString(R.string.busy))
            return
        }
        if (!app.installable) {
            postMessage(context.getString(R.string.not_installable))
            return
        }
        // The naming rule is read before launching, so a setNamingRule call made mid-operation
        // does not change which rule this operation uses.
        val namingRule = uiState.value.namingRule
        uiState.update { it.copy(shareSheetApp = null) }
        viewModelScope.launch {
            uiState.update {
                it.copy(progress = OperationProgress(1, 1, context.getString(R.string.preparing_share)))
            }
            // Any exception from preparing the file becomes a share_error message, with an empty
            // text when the exception has no localized message.
            runCatching {
                backend.prepareShareFile(app, namingRule, mode)
            }.onSuccess { share ->
                uiState.update { it.copy(progress = null) }
                loadCacheSize()
                eventFlow.tryEmit(
                    UiEvent.Open(share.uri, share.mime, context.getString(R.string.open_file, app.label))
                )
            }.onFailure {
                uiState.update { it.copy(progress = null) }
                postMessage(
                    context.getString(R.string.share_error, it.localizedMessage.orEmpty())
                )
            }
        }
    }

    /**
     * Always prepares the file with InstallMode.DIRECT, returns without a message when busy, and
     * publishes whatever startSharing returns as serverInfo.
     */
    fun shareAppOverLan(app: AppInfo) {
        if (hasPendingOperation()) return
        if (!app.installable) {
            postMessage(context.getString(R.string.not_installable))
            return
        }
        val namingRule = uiState.value.namingRule
        uiState.update { it.copy(shareSheetApp = null) }
        viewModelScope.launch {
            uiState.update {
                it.copy(progress = OperationProgress(1, 1, context.getString(R.string.starting_server)))
            }
            runCatching {
                val share = backend.prepareShareFile(app, namingRule, InstallMode.DIRECT)
                // startSharing runs on the IO dispatcher so any blocking work stays off the main thread.
                withContext(Dispatchers.IO) {
                    fileServer.startSharing(share.file, app.label, app.versionName, share.isBundle)
                }
            }.onSuccess { info ->
                uiState.update { it.copy(serverInfo = info, progress = null) }
                loadCacheSize()
                // A null result from startSharing means the server did not start. serverInfo is then set
                // to null too, so no stale server details remain shown.
                if (info == null) {
                    postMessage(context.getString(R.string.server_start_failed))
                }
            }.onFailure {
                uiState.update { it.copy(progress = null) }
                postMessage(
                    context.getString(R.string.share_error, it.localizedMessage.orEmpty())
                )
            }
        }
    }

    /**
     * Serves a file that was already exported, so no installable check is made; a name ending in
     * .apks in any case marks a bundle, and no version is passed.
     */
    fun shareFileOverLan(file: ApkFile) {
        if (hasPendingOperation()) return
        viewModelScope.launch {
            uiState.update {
                it.copy(progress = OperationProgress(1, 1, context.getString(R.string.starting_server)))
            }
            runCatching {
                val localFile = backend.getLocalFile(file)
                val isBundle = file.name.endsWith(".apks", ignoreCase = true)
                withContext(Dispatchers.IO) {
                    fileServer.startSharing(localFile, file.name, null, isBundle)
                }
            }.onSuccess { info ->
                uiState.update { it.copy(serverInfo = info, progress = null) }
                loadCacheSize()
                if (info == null) {
                    postMessage(context.getString(R.string.server_start_failed))
                }
            }.onFailure {
                uiState.update { it.copy(progress = null) }
                postMessage(
                    context.getString(R.string.share_error, it.localizedMessage.orEmpty())
                )
            }
        }
    }

    /**
     * Saves the apps one at a time on a single coroutine, and a failure is counted instead of
     * stopping the loop. Example: three apps where the second fails give done=2 and failed=1, so
     * batch_partial is formatted with 2, 3, 1.
     */
    fun extractApps(apps: List<AppInfo>) {
        if (hasPendingOperation()) return
        if (apps.isEmpty()) return
        val namingRule = uiState.value.namingRule
        viewModelScope.launch {
            val total = apps.size
            var done = 0
            var failed = 0
            for ((index, app) in apps.withIndex()) {
                val current = index + 1
                // Progress is numbered from 1, so the first of five apps shows as 1 of 5.
                uiState.update {
                    it.copy(
                        progress = OperationProgress(
                            current,
                            total,
                            context.getString(R.string.saving_progress, current, total, app.label)
                        )
                    )
                }
                runCatching {
                    backend.saveApk(app, namingRule)
                }.onSuccess {
                    done++
                }.onFailure {
                    failed++
                }
            }
            // Selection mode and the selection are cleared even when some saves failed.
            uiState.update {
                it.copy(selectionMode = false, selectedPackages = emptySet(), progress = null)
            }
            // Refreshes the exported list so the newly saved files appear.
            loadExportedFiles()
            val message = if (failed == 0) {
                context.getString(R.string.batch_done, done)
            } else {
                context.getString(R.string.batch_partial, done, total, failed)
            }
            postMessage(message)
        }
    }

    fun extractSingleApp(app: AppInfo) {
        if (hasPendingOperation()) {
            postMessage(context.getString(R.string.busy))
            return
        }
        if (!app.installable) {
            postMessage(context.getString(R.string.not_installable))
            return
        }
        val namingRule = uiState.value.namingRule
        viewModelScope.launch {
            uiState.update {
                it.copy(progress = OperationProgress(1, 1, context.getString(R.string.saving_app, app.label)))
            }
            runCatching { backend.saveApk(app, namingRule) }.onSuccess { result ->
                uiState.update { it.copy(progress = null) }
                // The result's isBundle flag picks between the bundle and the single APK message.
                val messageId = if (result.isBundle) R.string.saved_bundle else R.string.saved_apk
                postMessage(context.getString(messageId, result.fileName))
                loadExportedFiles()
            }.onFailure {
                uiState.update { it.copy(progress = null) }
                postMessage(
                    context.getString(R.string.error_generic, it.localizedMessage.orEmpty())
                )
            }
        }
    }

    /**
     * Backs up every loaded app, not just the visible or selected ones, in one writeApksWithReadme
     * call, so progress shows a single step.
     */
    fun backupAllApps() {
        if (hasPendingOperation()) return
        val apps = uiState.value.apps
        if (apps.isEmpty()) return
        viewModelScope.launch {
            uiState.update {
                it.copy(progress = OperationProgress(1, 1, context.getString(R.string.backup_in_progress)))
            }
            runCatching { backend.writeApksWithReadme(apps) }.onSuccess { result ->
                uiState.update { it.copy(progress = null) }
                postMessage(
                    context.getString(R.string.install_done, result.fileName)
                )
                loadExportedFiles()
            }.onFailure {
                uiState.update { it.copy(progress = null) }
                postMessage(
                    context.getString(R.string.error_generic, it.localizedMessage.orEmpty())
                )
            }
        }
    }

    /**
     * The stored path is parsed as a URI, and the mime type is chosen by name suffix in any case,
     * e.g. "App.APK" is sent as a package archive.
     */
    fun shareExportedFile(file: ApkFile) {
        eventFlow.tryEmit(
            UiEvent.Share(
                Uri.parse(file.path),
                when {
                    file.name.endsWith(".apk", ignoreCase = true) -> "application/vnd.android.package-archive"
                    file.name.endsWith(".apks", ignoreCase = true) -> "application/zip"
                    else -> "text/plain"
                }
            )
        )
    }

    /**
     * Anything that ends in neither .apk nor .md is opened as a zip.
     */
    fun previewCatalogFile(file: ApkFile) {
        val mime = when {
            file.name.endsWith(".apk", ignoreCase = true) ->
                "application/vnd.android.package-archive"
            file.name.endsWith(".md", ignoreCase = true) -> "text/markdown"
            else -> "application/zip"
        }
        eventFlow.tryEmit(
            UiEvent.Open(
                uri = Uri.parse(file.path),
                mime = mime,
                fallbackTitle = context.getString(R.string.open_file, file.name)
            )
        )
    }

    /**
     * Does not check hasPendingOperation; the exported list is reloaded only after a successful
     * copy.
     */
    fun saveToDownloads(file: ApkFile) {
        viewModelScope.launch {
            val ok = backend.copyToDownloads(file)
            if (ok) {
                postMessage(
                    context.getString(R.string.saved, file.name)
                )
                loadExportedFiles()
            } else {
                postMessage(context.getString(R.string.save_failed))
            }
        }
    }

    /**
     * A failure sets error and keeps the previous apps and visibleApps.
     */
    fun loadApps() {
        viewModelScope.launch {
            uiState.update { it.copy(loading = true, error = false) }
            runCatching {
                backend.loadInstalledApps()
            }.onSuccess { apps ->
                uiState.update { state ->
                    // Keep only selections whose app is still present
                    val stillSelected = state.selectedPackages.filterTo(HashSet()) { packageName ->
                        apps.any { it.packageName == packageName }
                    }
                    // Example: with {a, b} selected and a new list holding only a, the selection
                    // becomes {a}.
                    val updated = state.copy(
                        loading = false,
                        error = false,
                        apps = apps,
                        selectedPackages = stillSelected
                    )
                    updated.copy(visibleApps = filterApps(updated))
                }
            }.onFailure {
                uiState.update { it.copy(loading = false, error = true) }
            }
        }
    }

    /**
     * A failed listing yields an empty list, so errors look like an empty catalog; exportedLoading
     * is cleared either way.
     */
    fun loadExportedFiles() {
        viewModelScope.launch {
            uiState.update { it.copy(exportedLoading = true) }
            val exportedFiles = runCatching {
                backend.listExportedFiles()
            }.getOrDefault(emptyList())
            uiState.update { it.copy(exportedFiles = exportedFiles, exportedLoading = false) }
        }
    }

    /**
     * A failed size lookup shows 0.
     */
    fun loadCacheSize() {
        viewModelScope.launch {
            val size = runCatching {
                backend.getCacheSize()
            }.getOrDefault(0L)
            uiState.update { it.copy(cacheSize = size) }
        }
    }

    /**
     * clearCache returns the freed byte count; only a positive count is formatted into the
     * message.
     */
    fun clearTempShareCache() {
        viewModelScope.launch {
            val free = backend.clearCache()
            loadCacheSize()
            if (free > 0L) {
                postMessage(
                    context.getString(R.string.free_space, FormatUtils.formatFileSize(free))
                )
            } else {
                postMessage(context.getString(R.string.no_free_space))
            }
        }
    }

    /**
     * Keeps selectionMode as it is; only the set is emptied.
     */
    fun clearSelection() {
        uiState.update { it.copy(selectedPackages = emptySet()) }
    }

    fun openNamingRuleSheet() {
        uiState.update { it.copy(namingRuleSheetVisible = true) }
    }

    fun dismissNamingRuleSheet() {
        uiState.update { it.copy(namingRuleSheetVisible = false) }
    }

    fun exitSelectionMode() {
        uiState.update { it.copy(selectionMode = false, selectedPackages = emptySet()) }
    }

    fun openShareSheet(app: AppInfo) {
        uiState.update { it.copy(shareSheetApp = app) }
    }

    /**
     * Only the filter mode is saved; the sort order is left unchanged and the query was never
     * stored.
     */
    fun resetFilters() {
        uiState.update { state ->
            val updated = state.copy(searchQuery = "", filterMode = FilterMode.ALL_APPS)
            updated.copy(visibleApps = filterApps(updated))
        }
        viewModelScope.launch { prefsStore.setFilterMode(FilterMode.ALL_APPS) }
    }

    /**
     * Replaces the selection with the installable visible apps, so selections hidden by the
     * current filter are dropped; the LinkedHashSet keeps the visible order.
     */
    fun selectAllVisible() {
        uiState.update { state ->
            state.copy(
                selectedPackages = state.visibleApps.filter { it.installable }
                    .mapTo(LinkedHashSet()) { it.packageName }
            )
        }
    }

    /**
     * The server is stopped before its info and count are cleared from the state.
     */
    fun stopLanShareSession() {
        fileServer.stop()
        uiState.update { it.copy(serverInfo = null, downloadCount = 0) }
    }

    fun toggleAppSelection(packageName: String) {
        uiState.update { state ->
            val selected = state.selectedPackages.toMutableSet()
            // add returns false when the name is already present, which turns the call into a
            // removal.
            if (!selected.add(packageName)) {
                selected.remove(packageName)
            }
            state.copy(selectedPackages = selected)
        }
    }

    /**
     * Only a call without a package name while in selection mode leaves it. Example: in selection
     * mode, toggleSelectionMode("p") stays in the mode with the selection reset to {p}; outside
     * it, a null argument enters the mode with nothing selected.
     */
    fun toggleSelectionMode(packageName: String? = null) {
        uiState.update { state ->
            val exit = state.selectionMode && packageName == null
            if (exit) {
                state.copy(selectionMode = false, selectedPackages = emptySet())
            } else {
                val selected = packageName?.let { setOf(it) } ?: emptySet()
                state.copy(selectionMode = true, selectedPackages = selected)
            }
        }
    }

    /** Starts the app's launch intent, or shows a message when it has none. */
    fun launchApp(packageName: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            postMessage(context.getString(R.string.no_launch_intent))
        } else {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
            // Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the server so it does not outlive the view model.
        fileServer.stop()
    }

    private fun postMessage(message: String) {
        // Goes through tryEmit, so a message can be lost under the buffer limits described for
        // eventFlow.
        eventFlow.tryEmit(UiEvent.Message(message))
    }

    /**
     * Read from fileServer on each access, so the value is current at the moment it is read.
     */
    val hasLanAddress: Boolean
        get() = fileServer.hasLocalAddress

    fun hasPendingOperation(): Boolean =
        uiState.value.progress != null

    suspend fun loadExportedItemIcon(file: ApkFile) =
        backend.loadExportedItemIcon(file, uiState.value.apps)

    suspend fun loadIcon(packageName: String) =
        backend.loadAppIcon(packageName)
}
