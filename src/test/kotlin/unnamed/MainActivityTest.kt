/*
 * Drives MainActivity through the Compose rule against the four packages that StandInApps
 * registers before the activity is created. Tests click visible texts or call the ViewModel, then
 * check its state, toasts recorded by ShadowToast, activities started on Robolectric's shadow
 * application, or files under filesDir/exported. Coroutine work and the main looper do not settle
 * by themselves here, so helpers poll with waitFor before each check.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 installs the packages before order 1 launches the activity that lists them.
     */
    @get:Rule(order = 0) val apps = StandInApps()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Getters, so each use reads the activity and ViewModel of the running test.
     */
    private val context get() = compose.activity
    private val vm get() = compose.activity.viewModel()
    /**
     * Extractions and backups land in this folder.
     */
    private val exported get() = File(context.filesDir, "exported")

    @Before fun loaded() {
        // FileProvider keeps its roots per process; each test here has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // At least four rows, because the list also holds the app under test.
        compose.waitFor { vm.state.value.apps.size >= 4 }
    }

    private fun app(label: String) = vm.state.value.apps.first { it.label == label }
    private fun visible() = vm.state.value.visibleApps.map { it.label }.filter { it != "APK Share" }
    /**
     * A negative index counts from the end: with three matching nodes, -1 clicks the one at index
     * 2.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text).run {
        get(if (index < 0) fetchSemanticsNodes().size + index else index).performClick()
    }

    // Rows sorted by name: APK Share, Clock, Maps, Notes, Sync Service.
    private fun clickRow(text: String, label: String) =
        click(text, vm.state.value.visibleApps.indexOfFirst { it.label == label })

    /**
     * Polls first, then asserts with the latest toast text in the message to make failures
     * readable.
     */
    private fun expectToast(text: String) {
        compose.waitFor { ShadowToast.showedToast(text) }
        assertTrue("no toast \"$text\", last: ${ShadowToast.getTextOfLatestToast()}", ShadowToast.showedToast(text))
    }

    /**
     * Each call consumes one started activity, so successive calls return successive intents. A
     * chooser wrapper is unwrapped to the Intent in EXTRA_INTENT.
     */
    private fun nextIntent(): Intent {
        val started = shadowOf(RuntimeEnvironment.getApplication())
        compose.waitFor { started.peekNextStartedActivity() != null }
        val intent = started.nextStartedActivity
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
    }

    @Test fun listsInstalledApps() {
        compose.onNodeWithText("Maps").assertExists()
        compose.onNodeWithText("9.2 KB").assertExists()
        click("Refresh")
        compose.waitFor { !vm.state.value.loading }
        assertEquals(listOf("Clock", "Maps", "Notes", "Sync Service"), visible())
    }

    @Test fun searchesByNameOrPackage() {
        // Surrounding spaces and upper case still match Maps, so the query is trimmed and compared
        // without case.
        compose.onNodeWithText("Search by name or package").performTextInput("  MAPS ")
        assertEquals(listOf("Maps"), visible())
        // Part of a package name is enough: only org.sample.notes contains "sample.n".
        vm.onSearchQueryChange("sample.n")
        assertEquals(listOf("Notes"), visible())
    }

    @Test fun filterAndSortAreKeptAndReset() {
        click("User")
        click("Size")
        compose.waitForIdle()
        // Clock counts as a user app because it carries FLAG_UPDATED_SYSTEM_APP, while Sync
        // Service has only FLAG_SYSTEM. Sorting by size puts Maps (9,000 data bytes) before Notes
        // (4,000) and Clock (3,000).
        assertEquals(listOf("Maps", "Notes", "Clock"), visible())
        // A new InstallController reads the stored preferences, so this proves the choice was
        // persisted.
        val saved = InstallController(context).preferences.value
        assertEquals(FilterMode.USER_APPS to SortOrder.SIZE_DESC, saved.filterMode to saved.sortOrder)
        click("Reset filters")
        assertEquals(4, visible().size)
    }

    @Test fun selectionMode() {
        // The long press enters selection mode with Notes selected. Clicking Maps adds it and
        // clicking Notes removes it again.
        compose.onNodeWithText("Notes").performTouchInput { longClick() }
        click("Maps")
        click("Notes")
        assertEquals(setOf("org.sample.maps"), vm.state.value.selectedPackages)
        click("Select all")
        assertTrue(vm.state.value.selectedPackages.containsAll(listOf("org.sample.notes", "org.sample.sync")))
        click("Clear")
        assertEquals(emptySet<String>(), vm.state.value.selectedPackages)
        // Back leaves selection mode instead of closing the activity.
        compose.runOnUiThread { context.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(false, vm.state.value.selectionMode)
    }

    @Test fun extractsSelectedApps() {
        compose.runOnUiThread { vm.toggleSelectionMode("org.sample.notes"); vm.toggleAppSelection("org.sample.maps") }
        click("Extract selected")
        expectToast("Saved 2 apps")
        // Notes has a single APK and is saved as .apk; Maps has splits and is saved as an .apks
        // bundle.
        assertTrue(File(exported, "Notes.apk").exists() && File(exported, "Maps.apks").exists())
        assertEquals(false, vm.state.value.selectionMode)
    }

    @Test fun uninstallsSelectedApps() {
        compose.runOnUiThread { vm.toggleSelectionMode("org.sample.notes"); vm.toggleAppSelection("org.sample.maps") }
        click("Uninstall selected")
        // One ACTION_DELETE per selected package. Their order is not fixed, so data strings are
        // compared as a set.
        val requests = listOf(nextIntent(), nextIntent())
        assertEquals(listOf(Intent.ACTION_DELETE, Intent.ACTION_DELETE), requests.map { it.action })
        assertEquals(setOf("package:org.sample.notes", "package:org.sample.maps"), requests.map { it.dataString }.toSet())
    }

    @Test fun launchesApp() {
        clickRow("Launch", "Notes")
        assertEquals("org.sample.notes", nextIntent().component?.packageName)
        // Sync Service has no launcher activity, so it gets a toast instead of an intent.
        clickRow("Launch", "Sync Service")
        expectToast("This app cannot be launched")
    }

    @Test fun detailSheet() {
        click("Notes")
        // StandInApps signs each package with its name's bytes, so the fingerprint is the SHA-256
        // of that name, in upper-case hex pairs joined by colons.
        val sha = MessageDigest.getInstance("SHA-256").digest("org.sample.notes".toByteArray())
            .joinToString(":") { "%02X".format(it) }
        compose.waitFor { !vm.state.value.detailLoading }
        compose.onNodeWithText("SHA-256: $sha", substring = true).assertExists()
        click("Share details")
        assertTrue(nextIntent().getStringExtra(Intent.EXTRA_TEXT)!!.contains(sha))
        click("App info")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:org.sample.notes", nextIntent().run { action to dataString })
        // The sheet is opened again before Store page and before Share, while Share details ran
        // with the sheet still open.
        click("Notes")
        click("Store page")
        assertEquals("market://details?id=org.sample.notes", nextIntent().dataString)
        click("Notes")
        // Index -1 picks the last "Share" node, the sheet's own button rather than a row's.
        click("Share", -1)
        compose.onNodeWithText("Share APK").assertExists()
        assertNull(vm.state.value.detailApp)
    }

    @Test fun extractsOneApp() {
        clickRow("Extract", "Maps")
        expectToast("Saved bundle Maps.apks")
        val entries = ZipFile(File(exported, "Maps.apks")).use { zip -> zip.entries().toList().map { it.name } }
        assertEquals(listOf("base.apk", "split_1.apk", "split_2.apk"), entries)
    }

    @Test fun sharesDirectly() {
        clickRow("Share", "Notes")
        click("Share APK")
        val open = nextIntent()
        // The APK is copied to cache/share and offered through the FileProvider authority.
        assertEquals("content://com.anguomob.app.share.fileprovider/cache/share/Notes.apk", open.dataString)
        assertEquals("application/vnd.android.package-archive", open.type)
        assertTrue(File(context.cacheDir, "share/Notes.apk").exists())
    }

    @Test fun exportsFromShareSheet() {
        clickRow("Share", "Notes")
        click("Save to exported")
        expectToast("Saved APK Notes.apk")
    }

    @Test fun sharesDescriptionText() {
        clickRow("Share", "Notes")
        click("Share as text")
        // The text takes the form label, version, size in brackets, then the package on a second
        // line.
        assertEquals("Notes 1.2 (4.0 KB)\nPackage: org.sample.notes", nextIntent().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun sharesOverLan() {
        clickRow("Share", "Notes")
        click("Share over LAN")
        compose.waitFor { vm.state.value.serverInfo != null }
        compose.onNodeWithText("Downloads: 0").assertExists()
        compose.onNodeWithText(vm.state.value.serverInfo!!.url).assertExists()
        click("Stop sharing")
        assertNull(vm.state.value.serverInfo)
    }

    /**
     * Extracts through the ViewModel, waits until the exported list has an entry, then opens the
     * Exported tab.
     */
    private fun exportNotes() {
        vm.extractSingleApp(app("Notes"))
        compose.waitFor { vm.state.value.exportedFiles.isNotEmpty() }
        click("Exported")
    }

    @Test fun listsExportedFiles() {
        // With nothing exported, the tab offers a way back to the app list.
        click("Exported")
        click("Go to apps")
        exportNotes()
        compose.onNodeWithText("Notes.apk").assertExists()
        assertNotNull(runBlocking { vm.loadExportedItemIcon(ApkFile("Notes.apk", "")) })
    }

    @Test fun sharesExportedFile() {
        exportNotes()
        click("Share")
        val send = nextIntent()
        assertEquals(Intent.ACTION_SEND to "application/vnd.android.package-archive", send.action to send.type)
        // The stream URI points at the file in the exported folder.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith("/exported/Notes.apk"))
    }

    @Test fun opensExportedFile() {
        exportNotes()
        click("Open")
        assertEquals("application/vnd.android.package-archive", nextIntent().type)
    }

    @Test fun sharesExportedFileOverLan() {
        exportNotes()
        click("Share over LAN")
        compose.waitFor { vm.state.value.serverInfo != null }
        assertEquals("Notes.apk", vm.state.value.serverInfo?.fileName)
    }

    @Test fun savesToDownloads() {
        exportNotes()
        click("Save to Downloads")
        expectToast("Saved Notes.apk to Downloads")
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Notes.apk").exists())
    }

    @Test fun namingRule() {
        click("Mine")
        click("Change naming rule")
        click("Package name")
        expectToast("Naming rule changed")
        compose.onNodeWithText("Naming rule: Package name").assertExists()
        // The rule is persisted, and the next extraction names the file after the package.
        assertEquals(AppSource.PACKAGE, InstallController(context).preferences.value.namingRule)
        compose.runOnUiThread { vm.extractSingleApp(app("Notes")) }
        expectToast("Saved APK org.sample.notes.apk")
    }

    @Test fun shareCache() {
        // A DIRECT share fills the share cache, which the Mine tab then reports as 4.0 KB.
        compose.runOnUiThread { vm.shareApp(app("Notes"), InstallMode.DIRECT) }
        compose.waitFor { vm.state.value.progress == null }
        click("Mine")
        compose.onNodeWithText("Share cache: 4.0 KB").assertExists()
        click("Clear share cache")
        expectToast("Freed 4.0 KB")
        // A second clear finds the cache empty.
        click("Clear share cache")
        expectToast("Nothing to free")
    }

    @Test fun backsUpAllApps() {
        click("Mine")
        click("Back up all apps")
        compose.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Backup done") == true }
        val readme = exported.listFiles()!!.single { it.name.endsWith(".md") }
        // A backup writes a Markdown table with one row per app and names each file after its
        // package, whatever the naming rule.
        assertTrue(readme.readText().contains("| Maps | org.sample.maps | 3.0 | 9.2 KB | org.sample.maps.apks |"))
        assertTrue(File(exported, "org.sample.clock.apk").exists())
    }

    @Test fun rules_filterSortAndQueryCombine() {
        vm.onFilterModeChange(FilterMode.SPLIT_ONLY)
        assertEquals(listOf("Maps"), visible())
        vm.onFilterModeChange(FilterMode.ALL_APPS)
        vm.onSortModeChange(SortOrder.RECENT_UPDATED)
        // Recent first follows lastUpdateTime: Clock 4,000, Notes 3,000, Maps 2,000, Sync Service
        // 1,000.
        assertEquals(listOf("Clock", "Notes", "Maps", "Sync Service"), visible())
        vm.onSearchQueryChange("sync")
        assertEquals(listOf("Sync Service"), visible())
        vm.onFilterModeChange(FilterMode.USER_APPS)
        // Sync Service is system-only, so the user filter together with the query leaves nothing.
        assertEquals(emptyList<String>(), visible())
    }

    @Test fun rules_batchExtractCountsFailures() {
        // Without its first split, Maps cannot be bundled while Notes still saves, giving 1 of 2.
        File(context.packageManager.getApplicationInfo("org.sample.maps", 0).splitSourceDirs!![0]).delete()
        vm.toggleSelectionMode("org.sample.maps")
        vm.extractApps(listOf(app("Notes"), app("Maps")))
        expectToast("Saved 1 of 2 apps, 1 failed")
        // Selection mode ends even when part of the batch failed.
        assertEquals(false to emptySet<String>(), vm.state.value.run { selectionMode to selectedPackages })
    }

    @Test fun rules_busyAndNotInstallableGuards() {
        // Notes' APK becomes a pipe, so saving it stays busy until the test writes the bytes.
        val apk = File(context.packageManager.getApplicationInfo("org.sample.notes", 0).sourceDir)
        val bytes = apk.readBytes()
        apk.delete()
        // Reading a FIFO blocks until a writer appears, so the Notes extraction keeps the
        // operation busy.
        ProcessBuilder("mkfifo", apk.path).start().waitFor()
        vm.extractSingleApp(app("Notes"))
        vm.shareApp(app("Maps"), InstallMode.DIRECT)
        expectToast("Another operation is running")
        // Writing the bytes releases the blocked reader and lets the extraction finish.
        apk.writeBytes(bytes)
        compose.waitFor { vm.state.value.progress == null }
        // An app marked not installable is refused before anything is copied.
        vm.extractSingleApp(app("Maps").copy(installable = false))
        expectToast("This app's APK cannot be read")
        // Only Notes.apk exists, so neither refused operation wrote a file.
        assertTrue(exported.list()!!.contentEquals(arrayOf("Notes.apk")))
    }

    @Test fun rules_namingRuleNamesFiles() {
        vm.onNamingRuleChange(AppSource.LABEL)
        // The last rule wins, so the file is named label_version: Notes_1.2.apk.
        vm.onNamingRuleChange(AppSource.LABEL_VERSION)
        vm.extractSingleApp(app("Notes"))
        expectToast("Saved APK Notes_1.2.apk")
        // Two toasts in all over two rule changes and one save means one of those three steps
        // shows none.
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
