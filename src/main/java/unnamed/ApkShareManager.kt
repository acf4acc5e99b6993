/*
 * Collects installed packages into AppInfo records and copies an app's APK files into one of two
 * app-private folders: a "share" folder under the cache for outgoing shares, and an "exported"
 * folder under files for saved copies. writePackage is the common path. It re-reads the package's
 * current source paths, names the output with baseName, and then either copies the single APK or
 * zips the base and its splits into an .apks file. Files leave the app as FileProvider content
 * URIs built by uriOf. Each suspending entry point runs its file and PackageManager work on
 * Dispatchers.IO.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Reads the installed apps through PackageManager and writes their APKs to the share cache and the exported folder. */
class ApkShareManager(private val context: Context) {

    private val pm = context.packageManager
    /**
     * A getter, so a new File is built on each access. The folder is created only by
     * writePackage's mkdirs, so it may not exist yet.
     */
    private val shareDir get() = File(context.cacheDir, "share")
    private val exportDir get() = File(context.filesDir, "exported")

    /**
     * Packages without applicationInfo are dropped. size is the sum of the base and split files.
     * For example, a 20 MB base with two 1 MB splits gives 22 MB and split = true. installable is
     * true only when every one of those files is readable.
     */
    suspend fun loadInstalledApps(): List<AppInfo> = withContext(Dispatchers.IO) {
        pm.getInstalledPackages(0).mapNotNull { info ->
            val app = info.applicationInfo ?: return@mapNotNull null
            val files = apkFiles(app)
            AppInfo(
                packageName = info.packageName,
                label = pm.getApplicationLabel(app).toString(),
                versionName = info.versionName,
                size = files.sumOf { it.length() },
                updatedAt = info.lastUpdateTime,
                system = app.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                updated = app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0,
                split = files.size > 1,
                installable = files.all { it.canRead() },
            )
        }
    }

    /**
     * The icon is drawn into a 96x96 bitmap. Any failure, such as an unknown package name, gives
     * null instead of throwing.
     */
    suspend fun loadAppIcon(packageName: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching { pm.getApplicationIcon(packageName).toBitmap(96, 96) }.getOrNull()
    }

    @Suppress("DEPRECATION")
    suspend fun getSigningCertSha256(packageName: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val cert = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!!.first()
            MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        }.getOrNull()
    }

    suspend fun prepareShareFile(app: AppInfo, namingRule: AppSource, mode: InstallMode): SharedFile =
        withContext(Dispatchers.IO) {
            val file = writePackage(app, shareDir, namingRule)
            // The MIME type follows the AppInfo split flag, which matches the .apks zip or the
            // plain .apk that writePackage produces for the same flag.
            val mime = if (app.split) "application/zip" else "application/vnd.android.package-archive"
            SharedFile(uriOf(file), mime, file, app.split)
        }

    /**
     * Uses the same writer as sharing, but targets the exported folder and returns only the file
     * name.
     */
    suspend fun saveApk(app: AppInfo, namingRule: AppSource): SavedFile = withContext(Dispatchers.IO) {
        SavedFile(writePackage(app, exportDir, namingRule).name, app.split)
    }

    /** Saves every readable app, named by package, and a Markdown catalog of them. */
    suspend fun writeApksWithReadme(apps: List<AppInfo>): SavedFile = withContext(Dispatchers.IO) {
        // Apps that are not installable are skipped. Each remaining app is written under the
        // PACKAGE rule, so saving the same app again overwrites its earlier copy.
        val rows = apps.filter { it.installable }.joinToString("\n") { app ->
            val file = writePackage(app, exportDir, AppSource.PACKAGE)
            "| ${app.label} | ${app.packageName} | ${app.versionName.orEmpty()} | " +
                "${FormatUtils.formatFileSize(app.size)} | ${file.name} |"
        }
        // The millisecond timestamp in the name makes each catalog a new file, while the APK
        // copies are replaced.
        val readme = File(exportDir, "README_${System.currentTimeMillis()}.md")
        readme.writeText("# Apps\n\n| Name | Package | Version | Size | File |\n|---|---|---|---|---|\n$rows\n")
        SavedFile(readme.name, false)
    }

    suspend fun listExportedFiles(): List<ApkFile> = withContext(Dispatchers.IO) {
        // listFiles returns null for a missing folder, which orEmpty turns into an empty list.
        // Files are ordered newest first by modification time.
        exportDir.listFiles().orEmpty().sortedByDescending { it.lastModified() }
            .map { ApkFile(it.name, uriOf(it).toString()) }
    }

    fun getLocalFile(file: ApkFile) = File(exportDir, file.name)

    /** The icon of the installed app that [file] was saved from, under any naming rule. */
    suspend fun loadExportedItemIcon(file: ApkFile, apps: List<AppInfo>): Bitmap? {
        // Dropping the last extension makes "Maps_1.2.apk" and "Maps_1.2.apks" both give
        // "Maps_1.2". That stem matches an app labelled "Maps" with version "1.2" under
        // LABEL_VERSION. The first matching app in the list wins.
        val stem = file.name.substringBeforeLast('.')
        val app = apps.firstOrNull { app -> AppSource.entries.any { baseName(app, it) == stem } }
        return app?.let { loadAppIcon(it.packageName) }
    }

    suspend fun copyToDownloads(file: ApkFile): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The copy overwrites a file of the same name in Downloads. Any exception, such as a
            // missing source or a refused write, is reported as false.
            getLocalFile(file).copyTo(File(downloads, file.name), overwrite = true)
        }.isSuccess
    }

    suspend fun getCacheSize(): Long = withContext(Dispatchers.IO) {
        shareDir.walk().filter { it.isFile }.sumOf { it.length() }
    }

    /**
     * The size is read before deletion, so the returned value is what the folder held when the
     * call began.
     */
    suspend fun clearCache(): Long {
        val size = getCacheSize()
        withContext(Dispatchers.IO) { shareDir.deleteRecursively() }
        return size
    }

    /**
     * The base APK comes first, and writePackage relies on this order when it copies files.first()
     * for a non-split app. A null sourceDir is dropped, and null splitSourceDirs adds nothing.
     */
    private fun apkFiles(app: ApplicationInfo) =
        (listOfNotNull(app.sourceDir) + app.splitSourceDirs.orEmpty()).map(::File)

    private fun baseName(app: AppInfo, namingRule: AppSource) = when (namingRule) {
        AppSource.LABEL -> app.label
        AppSource.LABEL_VERSION -> "${app.label}_${app.versionName.orEmpty()}"
        AppSource.PACKAGE -> app.packageName
    }.replace(Regex("""[\\/:*?"<>|]"""), "_")

    /** The APK itself, or for a split app an .apks zip of base and splits. */
    private fun writePackage(app: AppInfo, dir: File, namingRule: AppSource): File {
        dir.mkdirs()
        // The package is looked up again, so the paths are the current install's. If the package
        // was uninstalled since loading, getApplicationInfo throws NameNotFoundException to the
        // caller.
        val files = apkFiles(pm.getApplicationInfo(app.packageName, 0))
        val name = baseName(app, namingRule)
        if (!app.split) return files.first().copyTo(File(dir, "$name.apk"), overwrite = true)
        val bundle = File(dir, "$name.apks")
        ZipOutputStream(bundle.outputStream()).use { zip ->
            for (file in files) {
                // Each entry is named only by the file's own name, so all APKs sit flat at the zip
                // root. use closes the zip and each input stream.
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
            }
        }
        return bundle
    }

    /**
     * The authority is the app's package name plus ".fileprovider", and it must match the declared
     * provider. getUriForFile throws IllegalArgumentException for a file outside the provider's
     * configured paths.
     */
    private fun uriOf(file: File) = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
