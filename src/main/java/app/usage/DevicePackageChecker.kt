package app.usage

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Device package management helpers.
 */
class DevicePackageChecker(private val context: Context) {

    private val packageManager = context.packageManager

    /**
     * Whether [packageName] is installed and launchable.
     *
     * @param packageName Package to check.
     * @return true when installed and launchable.
     */
    fun isPackageInstalled(packageName: String): Boolean = try {
        // Only packages with a launcher activity match, so an installed app without one reports
        // false.
        getLaunchablePackageNames().contains(packageName)
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Whether `QUERY_ALL_PACKAGES` was granted.
     *
     * @return true when the permission is granted.
     */
    fun hasQueryAllPackagesPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.QUERY_ALL_PACKAGES
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Launchable package names.
     *
     * @return Launcher package list.
     */
    fun getLaunchablePackageNames(): List<String> {
        // MAIN plus LAUNCHER selects the activities listed in the home-screen app drawer.
        val intent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)

        // The ResolveInfoFlags overload exists from API 33; older releases only have the int-flags
        // form.
        val resolveInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(intent, 0)
        }

        // One entry per launcher activity, so a package with several appears more than once.
        return resolveInfoList.map { it.activityInfo.packageName }
    }

    /**
     * Launch [packageName] when installed.
     *
     * @param packageName Package to launch.
     * @return true when launched.
     */
    fun launchApp(packageName: String): Boolean {
        // Null when the package is absent or has no launch entry; nothing is started then.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            context.startActivity(intent)
            return true
        }
        return false
    }

    /**
     * Open a Google Play page.
     *
     * @param url Store URL.
     * @return true when the activity was launched.
     */
    fun openStorePage(url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            // Restricted to the Play Store app; without it the start fails instead of falling back
            // to a browser.
            setPackage("com.android.vending")
            // Required because the context here may not be an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // Thrown when that package has no activity for this URL.
            false
        }
    }
}
