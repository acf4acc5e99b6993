/*
 * Holds the plain data the app passes around. This covers the records ApkShareManager builds, a
 * single immutable UiState snapshot for the screens, one-off UiEvent values, and the enums for
 * filtering, sorting and file naming. It also has text formatting helpers and a global toast
 * helper that needs its context set before use.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import com.anguomob.app.share.R
import java.io.File
import java.util.Locale

/**
 * Filled by ApkShareManager.loadInstalledApps. size is the total bytes of the base and split APKs,
 * split means more than one APK file, and installable means every file was readable.
 */
data class AppInfo(
    val packageName: String,
    val label: String,
    val versionName: String?,
    val size: Long,
    val updatedAt: Long,
    val system: Boolean,
    val updated: Boolean,
    val split: Boolean,
    val installable: Boolean,
)

/** An exported file; [path] is its content URI. */
data class ApkFile(val name: String, val path: String)

enum class FilterMode { ALL_APPS, USER_APPS, SPLIT_ONLY }

enum class SortOrder { NAME_ASC, SIZE_DESC, RECENT_UPDATED }

enum class InstallMode { DIRECT }

/** The naming rule for saved and shared files. */
enum class AppSource(val title: Int) {
    LABEL(R.string.rule_label),
    LABEL_VERSION(R.string.rule_label_version),
    PACKAGE(R.string.rule_package),
}

/**
 * The progress dialog shows current out of total, both as a bar fraction and as text.
 */
data class OperationProgress(val current: Int, val total: Int, val message: String)

data class ShareSession(
    val url: String,
    val fileName: String,
    val title: String,
    val version: String?,
    val fileSizeBytes: Long,
    val isBundle: Boolean,
    val qrBitmap: Bitmap?,
)

data class SharedFile(val uri: Uri, val mime: String, val file: File, val isBundle: Boolean)

data class SavedFile(val fileName: String, val isBundle: Boolean)

/**
 * Every field has a default, so UiState() is the empty, idle starting screen.
 */
data class UiState(
    val apps: List<AppInfo> = emptyList(),
    val visibleApps: List<AppInfo> = emptyList(),
    val loading: Boolean = false,
    val error: Boolean = false,
    val searchQuery: String = "",
    val filterMode: FilterMode = FilterMode.ALL_APPS,
    val sortOrder: SortOrder = SortOrder.NAME_ASC,
    val namingRule: AppSource = AppSource.LABEL,
    val namingRuleSheetVisible: Boolean = false,
    val selectionMode: Boolean = false,
    val selectedPackages: Set<String> = emptySet(),
    val shareSheetApp: AppInfo? = null,
    val detailApp: AppInfo? = null,
    val detailCertSha256: String? = null,
    val detailLoading: Boolean = false,
    val exportedFiles: List<ApkFile> = emptyList(),
    val exportedLoading: Boolean = false,
    val cacheSize: Long = 0L,
    val progress: OperationProgress? = null,
    val serverInfo: ShareSession? = null,
    val downloadCount: Int = 0,
)

sealed interface UiEvent {
    data class Message(val message: String) : UiEvent
    data class Open(val uri: Uri, val mime: String, val fallbackTitle: String) : UiEvent
    data class Share(val uri: Uri, val mime: String) : UiEvent
}

object FormatUtils {
    /**
     * Below 1024 the result is whole bytes. Otherwise the value is divided by 1024 while it stays
     * at 1024 or more, up to three more times, so T is the largest unit. For example, 1536 gives
     * "1.5 KB" and 5242880 gives "5.0 MB". Locale.US keeps the decimal point a dot.
     */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < 3) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %cB", value, "KMGT"[unit])
    }

    fun formatVersion(version: String, label: String) = "$label $version"

    /**
     * A null, empty or whitespace-only version yields the fallback.
     */
    fun versionOrFallback(version: String?, fallback: String) =
        version?.takeIf { it.isNotBlank() } ?: fallback
}

@SuppressLint("StaticFieldLeak")
object ResultUtils {
    /**
     * Must be assigned before show is called, otherwise lateinit throws. MainActivity.onCreate
     * assigns the application context.
     */
    lateinit var context: Context

    fun show(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
