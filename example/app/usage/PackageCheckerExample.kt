/*
 * Builds a small fake device in Robolectric, attaches PackageCheckerPlugin to the stub messenger
 * and plays the Dart side. It sends a fixed list of method calls on the method channel and prints
 * each decoded reply. It then takes one install session through creation, progress and commit
 * while the event-channel listener prints every snapshot. The Robolectric application is the
 * shared state: the setup writes apps and usage into it, and the plugin gets it through the
 * binding. The listener is registered before the session is created so that the created event is
 * printed, and cancelling and detaching end the run.
 */
package app.usage

import android.app.PendingIntent
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Looper
import io.flutter.embedding.engine.HostMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/**
 * Does the Flutter engine's part on a Robolectric device: attaches the plugin, then acts as the
 * Dart side on both channels and prints what comes back. Run with `mvn -B -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class PackageCheckerExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Wall-clock time; every timestamp below is relative to it, so the usage window is always
        // the two hours before the run.
        val now = System.currentTimeMillis()

        // The device: two launchable apps, and half an hour of usage for one of them.
        for (app in listOf("com.example.game", "com.example.chat")) {
            val activity = ComponentName(app, "$app.Main")
            shadowOf(context.packageManager).addActivityIfNotPresent(activity)
            // The MAIN/LAUNCHER filter makes each app launchable; the plugin tests show that an
            // activity without it is not listed as installed.
            shadowOf(context.packageManager).addIntentFilterForActivity(activity,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // Usage stats for the game from two hours ago up to now, the same window that getPlayTime
        // is given below.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
            .setPackageName("com.example.game").setFirstTimeStamp(now - 7_200_000).setLastTimeStamp(now).build())
        usage.addEvent("com.example.game", now - 5_400_000, Event.ACTIVITY_RESUMED)
        // Resumed 90 minutes ago and paused 60 minutes ago, so the game's play time comes to
        // 5,400,000 − 3,600,000 = 1,800,000 ms.
        usage.addEvent("com.example.game", now - 3_600_000, Event.ACTIVITY_PAUSED)

        // The engine's part: the binding, the plugin, the Dart side's listener.
        val messenger = HostMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
        val plugin = PackageCheckerPlugin()
        plugin.onAttachedToEngine(binding)
        // listen also sends "listen" on the channel, which starts the plugin's stream; each
        // snapshot is printed as it arrives.
        messenger.listen("package_checker_event_channel") { println("event: $it") }

        // Each pair is a method and its arguments; openApp with null arguments is refused with an
        // error, and uninstallApp has no handler, so it prints "not implemented".
        val calls = listOf(
            "openApp" to mapOf("packageName" to "com.example.game"),
            "openGooglePlay" to mapOf("url" to "https://play.google.com/store/apps/details?id=com.example.game"),
            "checkQueryAllPackagePerm" to null,
            "getInstalledPackages" to null,
            "checkInstallationByPackageName" to mapOf("packageName" to "com.example.chat"),
            "checkUsagePermission" to null,
            "handleUsagePermission" to null,
            "getPlayTime" to mapOf("packageNames" to listOf("com.example.game"), "start" to now - 7_200_000, "end" to now),
            "checkPowerSaveMode" to null,
            "openApp" to null,
            "uninstallApp" to null
        )
        for ((method, arguments) in calls) {
            val reply = messenger.invokeMethod("package_checker_method_channel", method, arguments) as List<*>?
            val answer = when (reply?.size) {
                null -> "not implemented"
                1 -> reply[0].toString()
                else -> "error ${reply[0]}: ${reply[1]}"
            }
            println("$method($arguments) -> $answer")
        }

        // One install session, from created to finished.
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName("com.example.puzzle")
        val id = installer.createSession(params)
        val session = installer.openSession(id)
        // Runs the work queued on the main looper, here the session callbacks, so the created
        // event reaches the listener before progress is set.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(installer).setSessionProgress(id, 0.5f)
        // Commits with a broadcast PendingIntent as the status receiver; the idle that follows
        // delivers the session's finished snapshot.
        session.commit(PendingIntent.getBroadcast(context, id, Intent("installed"), PendingIntent.FLAG_IMMUTABLE).intentSender)
        shadowOf(Looper.getMainLooper()).idle()

        // Cancel sends "cancel" before it drops the listener, which, per the plugin tests, makes
        // the plugin forget its tracked sessions.
        messenger.cancel("package_checker_event_channel")
        plugin.onDetachedFromEngine(binding)
    }
}
