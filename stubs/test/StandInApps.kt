// Stand-in for the phone's installed apps under Robolectric: registers a few packages in its
// package manager, each with small real APK files (zip archives) written before the test starts.
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

class StandInApps : ExternalResource() {
    override fun before() {
        add("org.sample.notes", "Notes", "1.2", 0, 3_000, Color.YELLOW, true, 4_000)
        add("org.sample.maps", "Maps", "3.0", 0, 2_000, Color.GREEN, true, 6_000, 2_000, 1_000)
        add("org.sample.clock", "Clock", "5.1", SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 4_000, Color.BLUE, true, 3_000)
        add("org.sample.sync", "Sync Service", null, SYSTEM, 1_000, Color.GRAY, false, 2_000)
    }

    private fun add(pkg: String, label: String, version: String?, flags: Int, updated: Long, color: Int, launcher: Boolean, vararg sizes: Int) {
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir.parentFile, "stand-in/$pkg").apply { mkdirs() }
        val apks = sizes.mapIndexed { index, size ->
            val file = File(dir, if (index == 0) "base.apk" else "split_$index.apk")
            ZipOutputStream(file.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("classes.dex"))
                // Each APK holds only a classes.dex of random bytes seeded by its size, unlike a
                // real APK, which also carries AndroidManifest.xml.
                zip.write(Random(size).nextBytes(size))
            }
            file.path
        }
        val app = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            this.flags = flags
            sourceDir = apks[0]
            splitSourceDirs = apks.drop(1).toTypedArray().takeIf { it.isNotEmpty() }
        }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = version
            lastUpdateTime = updated
            applicationInfo = app
            // The signature is the package name's bytes, not a certificate as on a device.
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(pkg.toByteArray()))
        })
        packageManager.setApplicationIcon(pkg, ColorDrawable(color)) // a placeholder, one colour each
        if (launcher) {
            val activity = ComponentName(pkg, "$pkg.Main")
            packageManager.addActivityIfNotPresent(activity)
            packageManager.addIntentFilterForActivity(
                activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
    }

    private companion object {
        const val SYSTEM = ApplicationInfo.FLAG_SYSTEM
    }
}
