/*
 * Stateless Compose screens, sheets and a dialog. Each draws values from UiState or its own
 * parameters and reports every user action through the callbacks it is given. They share the
 * private helpers Chips, Actions, AppHeader and LoadedIcon. Icons are fetched by suspend loaders
 * passed in from outside and held per key, so a row reloads its icon only when its key changes.
 * The sheets close only by calling their dismiss callback, which leaves removing them to the
 * caller's state.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)

package unnamed

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.anguomob.app.share.R

class AppShareColors(val navigationBar: Color, val accent: Color, val accentContainer: Color)

@Composable
fun rememberAppShareColors(): AppShareColors {
    val scheme = MaterialTheme.colorScheme
    /**
     * Keyed on the color scheme, so a theme change rebuilds the holder and an unchanged theme
     * reuses it.
     */
    return remember(scheme) { AppShareColors(scheme.surfaceContainer, scheme.primary, scheme.primaryContainer) }
}

@Composable
fun AppsTabScreen(
    state: UiState,
    loadIcon: suspend (String) -> Bitmap?,
    onSearchQueryChange: (String) -> Unit,
    onFilterModeChange: (FilterMode) -> Unit,
    onSortModeChange: (SortOrder) -> Unit,
    onRefresh: () -> Unit,
    onResetFilters: () -> Unit,
    onExtractSelected: () -> Unit,
    onLaunch: (AppInfo) -> Unit,
    onToggleSelection: (String) -> Unit,
    onSelectAllVisible: () -> Unit,
    onClearSelection: () -> Unit,
    onOpenDetails: (AppInfo) -> Unit,
    onExtract: (AppInfo) -> Unit,
    onShare: (AppInfo) -> Unit,
    onUninstallSelected: () -> Unit,
    onEnterSelection: (String) -> Unit,
) {
    Column(Modifier.padding(8.dp)) {
        OutlinedTextField(
            state.searchQuery, onSearchQueryChange, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.search)) }, singleLine = true
        )
        // Chips pairs enum entries with title ids by position, so each title list must follow the
        // enum's declaration order. zip drops any unmatched extras.
        Chips(FilterMode.entries, listOf(R.string.filter_all, R.string.filter_user, R.string.filter_split), state.filterMode, onFilterModeChange)
        Chips(SortOrder.entries, listOf(R.string.sort_name, R.string.sort_size, R.string.sort_recent), state.sortOrder, onSortModeChange)
        // In selection mode the refresh and reset row is replaced by the bulk actions and a count
        // of selected packages.
        if (state.selectionMode) {
            Text(stringResource(R.string.selected_count, state.selectedPackages.size))
            Actions(
                stringResource(R.string.select_all) to onSelectAllVisible,
                stringResource(R.string.clear) to onClearSelection,
                stringResource(R.string.extract_selected) to onExtractSelected,
                stringResource(R.string.uninstall_selected) to onUninstallSelected,
            )
        } else {
            Actions(stringResource(R.string.refresh) to onRefresh, stringResource(R.string.reset_filters) to onResetFilters)
        }
        when {
            state.loading -> Text(stringResource(R.string.loading))
            state.error -> Actions(stringResource(R.string.load_error) to onRefresh)
            state.visibleApps.isEmpty() -> Text(stringResource(R.string.no_match))
        }
        LazyColumn {
            // Keying by package name keeps each row's loaded icon attached to the same app when
            // the list is filtered or re-sorted.
            items(state.visibleApps, key = { it.packageName }) { app ->
                val selecting = state.selectionMode
                Row(
                    Modifier.fillMaxWidth().combinedClickable(
                        onLongClick = { onEnterSelection(app.packageName) },
                        onClick = { if (selecting) onToggleSelection(app.packageName) else onOpenDetails(app) },
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox has no click handler of its own, so taps reach the row's toggle
                    // instead.
                    if (selecting) Checkbox(app.packageName in state.selectedPackages, null)
                    AppHeader(app, loadIcon)
                }
                if (!selecting) {
                    Actions(
                        stringResource(R.string.share) to { onShare(app) },
                        stringResource(R.string.extract) to { onExtract(app) },
                        stringResource(R.string.launch) to { onLaunch(app) },
                    )
                }
            }
        }
    }
}

@Composable
fun ExportedVaultScreen(
    state: UiState,
    loadIcon: suspend (ApkFile) -> Bitmap?,
    onRefresh: () -> Unit,
    onGoToApps: () -> Unit,
    onShare: (ApkFile) -> Unit,
    onOpen: (ApkFile) -> Unit,
    onShareFileOverLan: (ApkFile) -> Unit,
    onSaveToDownloads: (ApkFile) -> Unit,
) {
    Column(Modifier.padding(8.dp)) {
        Actions(stringResource(R.string.refresh) to onRefresh)
        // The empty message and the shortcut to the apps tab appear only once loading has finished
        // with no files.
        if (state.exportedFiles.isEmpty() && !state.exportedLoading) {
            Text(stringResource(R.string.no_exported))
            Actions(stringResource(R.string.go_to_apps) to onGoToApps)
        }
        LazyColumn {
            // File names are unique within one folder, so they work as stable list keys.
            items(state.exportedFiles, key = { it.name }) { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This loader takes the whole ApkFile, unlike the package-name loader used on
                    // the apps tab.
                    LoadedIcon(file, loadIcon)
                    Text(file.name, Modifier.padding(start = 8.dp))
                }
                Actions(
                    stringResource(R.string.share) to { onShare(file) },
                    stringResource(R.string.open) to { onOpen(file) },
                    stringResource(R.string.share_lan) to { onShareFileOverLan(file) },
                    stringResource(R.string.save_downloads) to { onSaveToDownloads(file) },
                )
            }
        }
    }
}

@Composable
fun AccountSettingsContent(
    namingRule: AppSource,
    cacheSize: Long,
    onOpenNamingRule: () -> Unit,
    onBackupAll: () -> Unit,
    onClearCache: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // The rule's title resource is resolved first and then formatted into the label string.
        Text(stringResource(R.string.naming_rule, stringResource(namingRule.title)))
        Text(stringResource(R.string.cache_size, FormatUtils.formatFileSize(cacheSize)))
        Actions(
            stringResource(R.string.change_rule) to onOpenNamingRule,
            stringResource(R.string.clear_cache) to onClearCache,
            stringResource(R.string.backup_all) to onBackupAll,
            vertical = true,
        )
    }
}

@Composable
fun ShareSheet(
    app: AppInfo,
    loadIcon: suspend (String) -> Bitmap?,
    onDismiss: () -> Unit,
    onShareDirect: () -> Unit,
    onExport: () -> Unit,
    onShareLan: () -> Unit,
    onShareText: () -> Unit,
) = ModalBottomSheet(onDismiss) {
    AppHeader(app, loadIcon)
    Actions(
        stringResource(R.string.share_direct) to onShareDirect,
        stringResource(R.string.export) to onExport,
        stringResource(R.string.share_lan) to onShareLan,
        stringResource(R.string.share_text) to onShareText,
        vertical = true,
    )
}

@Composable
fun AppDetailSheet(
    app: AppInfo,
    sha256: String?,
    loading: Boolean,
    loadIcon: suspend (String) -> Bitmap?,
    onDismiss: () -> Unit,
    onShareText: (String) -> Unit,
    onAppInfo: () -> Unit,
    onStorePage: () -> Unit,
    onExtract: () -> Unit,
    onShare: () -> Unit,
) = ModalBottomSheet(onDismiss) {
    AppHeader(app, loadIcon)
    val version = FormatUtils.versionOrFallback(app.versionName, stringResource(R.string.unknown_version))
    // While loading, the loading text is shown even if a hash is present. After loading, a null
    // hash shows the unknown text.
    val cert = if (loading) stringResource(R.string.loading) else sha256 ?: stringResource(R.string.unknown)
    val details = stringResource(R.string.app_details, app.packageName, version, cert)
    Text(details, Modifier.padding(16.dp))
    Actions(
        stringResource(R.string.share_details) to { onShareText("${app.label}\n$details") },
        stringResource(R.string.app_info) to onAppInfo,
        stringResource(R.string.store_page) to onStorePage,
        stringResource(R.string.extract) to onExtract,
        stringResource(R.string.share) to onShare,
        vertical = true,
    )
}

@Composable
fun NamingRuleSheet(current: AppSource, onSelect: (AppSource) -> Unit, onDismiss: () -> Unit) =
    ModalBottomSheet(onDismiss) {
        for (rule in AppSource.entries) {
            // Picking a rule only calls onSelect. This sheet does not close itself, and the radio
            // button has no handler, so the whole button takes the tap.
            TextButton({ onSelect(rule) }) {
                RadioButton(rule == current, null)
                Text(stringResource(rule.title))
            }
        }
    }

@Composable
fun LanShareSheet(session: ShareSession, downloadCount: Int, onShareLink: (String) -> Unit, onStop: () -> Unit) =
    ModalBottomSheet(onStop) {
        Column(Modifier.padding(16.dp)) {
            // The QR image appears only when a bitmap exists, and it uses the URL as its content
            // description.
            session.qrBitmap?.let { Image(it.asImageBitmap(), session.url, Modifier.size(200.dp)) }
            Text(session.url)
            Text("${session.fileName} · ${FormatUtils.formatFileSize(session.fileSizeBytes)}")
            Text(stringResource(R.string.download_count, downloadCount))
            Actions(
                stringResource(R.string.share_link) to { onShareLink(session.url) },
                stringResource(R.string.stop) to onStop,
                vertical = true,
            )
        }
    }

@Composable
fun ExportProgressDialog(progress: OperationProgress) = AlertDialog(
    onDismissRequest = {},
    confirmButton = {},
    title = { Text(progress.message) },
    text = {
        Column {
            // The bar fraction is current divided by total, so 3 of 12 fills a quarter of the bar.
            LinearProgressIndicator({ progress.current.toFloat() / progress.total }, Modifier.fillMaxWidth())
            Text("${progress.current} / ${progress.total}")
        }
    },
)

@Composable
private fun <T> Chips(values: List<T>, titles: List<Int>, selected: T, onSelect: (T) -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        values.zip(titles).forEach { (value, title) ->
            FilterChip(value == selected, { onSelect(value) }, { Text(stringResource(title)) }, Modifier.padding(end = 8.dp))
        }
    }

@Composable
private fun Actions(vararg actions: Pair<String, () -> Unit>, vertical: Boolean = false) {
    // One button lambda serves both layouts. The horizontal row scrolls when its buttons are wider
    // than the screen.
    val buttons = @Composable { actions.forEach { (text, onClick) -> TextButton(onClick) { Text(text) } } }
    if (vertical) Column { buttons() } else Row(Modifier.horizontalScroll(rememberScrollState())) { buttons() }
}

@Composable
private fun AppHeader(app: AppInfo, loadIcon: suspend (String) -> Bitmap?) =
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        LoadedIcon(app.packageName, loadIcon)
        Column(Modifier.padding(start = 8.dp)) {
            Text(app.label, style = MaterialTheme.typography.titleMedium)
            Text(FormatUtils.formatFileSize(app.size), style = MaterialTheme.typography.bodySmall)
        }
    }

@Composable
private fun <T> LoadedIcon(key: T, load: suspend (T) -> Bitmap?) {
    // produceState starts at null and restarts when the key changes, cancelling the earlier load.
    // A null result leaves the 40 dp box empty but still reserves its space, so rows stay aligned.
    val icon by produceState<Bitmap?>(null, key) { value = load(key) }
    Box(Modifier.size(40.dp)) { icon?.let { Image(it.asImageBitmap(), null) } }
}
