/*
 * Hosts the Compose UI. It builds the view model and its four collaborators through a factory, and
 * gives ResultUtils the application context. It also hands AppShareMainRoot callbacks that turn UI
 * requests into system intents or view-model calls. Every intent goes through start, which turns a
 * failed launch into a swallowed exception instead of a crash.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.anguomob.app.share.R

class MainActivity : ComponentActivity() {

    /**
     * viewModels keeps one instance across configuration changes, and the initializer runs only
     * when no instance exists yet. Only applicationContext is passed, so nothing here gives the
     * view model the activity.
     */
    private val vm: AppListViewModel by viewModels {
        viewModelFactory {
            initializer {
                AppListViewModel(
                    applicationContext,
                    ApkShareManager(applicationContext),
                    InstallController(applicationContext),
                    LocalFileServer(applicationContext),
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent so that any ResultUtils.show triggered from the UI finds the
        // lateinit context already initialized.
        ResultUtils.context = applicationContext
        setContent {
            MaterialTheme {
                // Send and view intents carry FLAG_GRANT_READ_URI_PERMISSION so the chosen app can
                // read the FileProvider content URI. Uninstall starts one ACTION_DELETE per
                // selected package, back to back. LAN sharing of an app first checks hasLanAddress
                // and otherwise only shows a toast.
                AppShareMainRoot(
                    vm,
                    onSend = { uri, name, mime ->
                        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                        start(Intent.createChooser(send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), name))
                    },
                    onOpen = { uri, mime, title ->
                        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), mime)
                        start(Intent.createChooser(view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title))
                    },
                    onShareText = { text, title ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        start(Intent.createChooser(send, title))
                    },
                    onOpenAppInfo = { start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(it))) },
                    onOpenStorePage = { start(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$it"))) },
                    onUninstallApp = { packages -> packages.forEach { start(Intent(Intent.ACTION_DELETE, packageUri(it))) } },
                    onExportApp = vm::extractSingleApp,
                    onShareFileOverLan = vm::shareFileOverLan,
                    onShareAppOverLan = {
                        if (vm.hasLanAddress) vm.shareAppOverLan(it) else ResultUtils.show(getString(R.string.no_lan))
                    },
                    onSaveToDownloads = vm::saveToDownloads,
                    onBackupAll = { vm.backupAllApps() },
                )
            }
        }
    }

    /**
     * Builds a "package:" URI, the form taken by the app details settings screen and by the
     * uninstall intent.
     */
    private fun packageUri(packageName: String) = Uri.fromParts("package", packageName, null)

    /** A phone may have no app for an intent (no store, say); that is not a crash. */
    private fun start(intent: Intent) = runCatching { startActivity(intent) }
}
