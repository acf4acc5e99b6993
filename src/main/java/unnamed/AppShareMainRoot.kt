/*
 * Composes the main screen: a three-tab scaffold whose body switches between the app list, the
 * exported-files vault and an account page, with sheets and a progress dialog layered on top. All
 * data comes from the view model's state flow. Each user action goes either to a view-model method
 * or to one of the host callbacks passed in, so the only local state is the selected tab.
 * View-model events are collected once for the composable's lifetime and turned into host send and
 * open calls. Each overlay appears only while its matching state field is non-null or true.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.anguomob.app.share.R
import com.anguomob.total.activity.ui.screen.AGMyAccountScreen

@Composable
fun AppShareMainRoot(
    vm: AppListViewModel,
    onSend: (String, String, String) -> Unit,
    onOpen: (String, String, String) -> Unit,
    onShareText: (String, String) -> Unit,
    onOpenAppInfo: (String) -> Unit,
    onOpenStorePage: (String) -> Unit,
    onUninstallApp: (Set<String>) -> Unit,
    onExportApp: (AppInfo) -> Unit,
    onShareFileOverLan: (ApkFile) -> Unit,
    onShareAppOverLan: (AppInfo) -> Unit,
    onSaveToDownloads: (ApkFile) -> Unit,
    onBackupAll: (Int) -> Unit
) {
    // Every branch below reads this one snapshot, and a new state emission recomposes the whole
    // tree.
    val state by vm.state.collectAsState()
    val colors = rememberAppShareColors()
    // Tab 0 is apps and 1 is exported, and any other value falls to the account page.
    // rememberSaveable keeps the choice across configuration changes such as rotation.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    // Forwards one-off view-model events (toasts, send and open requests) to the host
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once. The collector captures the onSend and
        // onOpen given at first composition, and later lambdas passed in are not seen.
        vm.events.collect(ShareFlowCollector(onSend, onOpen))
    }

    // Back is intercepted only on the apps tab while selection mode is on. In every other case the
    // default back handling runs.
    BackHandler(enabled = selectedTab == 0 && state.selectionMode) {
        vm.exitSelectionMode()
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = colors.navigationBar) {
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_apps)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.accent,
                        selectedTextColor = colors.accent,
                        indicatorColor = colors.accentContainer
                    )
                )
                // Each click reloads the exported files, even when this tab is already selected.
                // Tab 2 likewise reloads the cache size, while tab 0 loads nothing on click.
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = {
                        selectedTab = 1
                        vm.loadExportedFiles()
                    },
                    icon = { Icon(Icons.Filled.List, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_exported)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.accent,
                        selectedTextColor = colors.accent,
                        indicatorColor = colors.accentContainer
                    )
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = {
                        selectedTab = 2
                        vm.loadCacheSize()
                    },
                    icon = { Icon(Icons.Filled.Person, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_mine)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.accent,
                        selectedTextColor = colors.accent,
                        indicatorColor = colors.accentContainer
                    )
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0)
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            when (selectedTab) {
                // Arguments are positional, so their order must match AppsTabScreen's parameters.
                // The extract lambda filters state.apps by selectedPackages at click time, so a
                // selected package missing from apps is skipped. For example, with 3 selected and
                // 1 no longer listed, 2 are extracted.
                0 -> AppsTabScreen(
                    state,
                    vm::loadIcon,
                    vm::onSearchQueryChange,
                    vm::onFilterModeChange,
                    vm::onSortModeChange,
                    vm::loadApps,
                    vm::resetFilters,
                    { vm.extractApps(state.apps.filter { it.packageName in state.selectedPackages }) },
                    { app -> vm.launchApp(app.packageName) },
                    vm::toggleAppSelection,
                    vm::selectAllVisible,
                    vm::clearSelection,
                    vm::openDetailSheet,
                    vm::extractSingleApp,
                    vm::openShareSheet,
                    { onUninstallApp(state.selectedPackages) },
                    vm::toggleSelectionMode
                )

                // The third lambda switches back to the apps tab without reloading anything.
                1 -> ExportedVaultScreen(
                    state,
                    vm::loadExportedItemIcon,
                    vm::loadExportedFiles,
                    { selectedTab = 0 },
                    vm::shareExportedFile,
                    vm::previewCatalogFile,
                    onShareFileOverLan,
                    onSaveToDownloads
                )

                else -> AGMyAccountScreen(
                    modifier = Modifier.statusBarsPadding(),
                    title = stringResource(R.string.my_account_title)
                ) {
                    // The backup callback receives the exported-file count from the current state
                    // snapshot, so the count is only as fresh as the last loadExportedFiles
                    // result.
                    AccountSettingsContent(
                        state.namingRule,
                        state.cacheSize,
                        vm::openNamingRuleSheet,
                        { onBackupAll(state.exportedFiles.size) },
                        vm::clearTempShareCache
                    )
                }
            }
        }
    }

    // The overlays are declared after the Scaffold, so they compose above it. Copying to a local
    // val gives one non-null value for the whole block and for the lambdas that capture it.
    val shareApp = state.shareSheetApp
    if (shareApp != null) {
        // stringResource works only during composition. The share text is therefore built here and
        // not inside the click lambda.
        val unknownVersion = stringResource(R.string.unknown_version)
        val versionText = FormatUtils.versionOrFallback(shareApp.versionName, unknownVersion)
        val shareText = stringResource(
            R.string.share_app_text,
            shareApp.label,
            versionText,
            FormatUtils.formatFileSize(shareApp.size),
            shareApp.packageName
        )
        val shareTitle = stringResource(R.string.share_app_title)
        ShareSheet(
            shareApp,
            vm::loadIcon,
            vm::dismissShareSheet,
            { vm.shareApp(shareApp, InstallMode.DIRECT) },
            { onExportApp(shareApp) },
            { onShareAppOverLan(shareApp) },
            {
                // The sheet is dismissed before the text goes to the host. Without this, the sheet
                // would still be open under the system share UI.
                vm.dismissShareSheet()
                onShareText(shareText, shareTitle)
            }
        )
    }

    val detailApp = state.detailApp
    if (detailApp != null) {
        val detailShareTitle = stringResource(R.string.share_detail_title)
        AppDetailSheet(
            detailApp,
            state.detailCertSha256,
            state.detailLoading,
            vm::loadIcon,
            vm::dismissDetailSheet,
            { text -> onShareText(text, detailShareTitle) },
            {
                // Each detail action closes the detail sheet first. The last action then opens the
                // share sheet, which swaps one sheet for the other.
                vm.dismissDetailSheet()
                onOpenAppInfo(detailApp.packageName)
            },
            {
                vm.dismissDetailSheet()
                onOpenStorePage(detailApp.packageName)
            },
            {
                vm.dismissDetailSheet()
                vm.extractSingleApp(detailApp)
            },
            {
                vm.dismissDetailSheet()
                vm.openShareSheet(detailApp)
            }
        )
    }

    // The naming-rule sheet's changes go straight to the view model. Only dismissNamingRuleSheet
    // hides it again.
    if (state.namingRuleSheetVisible) {
        NamingRuleSheet(state.namingRule, vm::onNamingRuleChange, vm::dismissNamingRuleSheet)
    }

    // The LAN sheet stays visible as long as serverInfo is set. Its close action stops the session
    // instead of only hiding the sheet.
    val lanSession = state.serverInfo
    if (lanSession != null) {
        val lanShareTitle = stringResource(R.string.lan_share_title)
        LanShareSheet(
            lanSession,
            state.downloadCount,
            { link -> onShareText(link, lanShareTitle) },
            vm::stopLanShareSession
        )
    }

    val progress = state.progress
    // No dismiss callback is passed, so the dialog goes away only when the view model clears
    // progress.
    if (progress != null) {
        ExportProgressDialog(progress)
    }
}
