/*
 * Drives PackageCheckerPlugin on a Robolectric device through the stub HostMessenger, playing the
 * Dart side. JUnit builds a new instance for each test, so every test gets its own messenger,
 * event list and plugin, attached in @Before. Method-channel tests check the raw reply: a one-item
 * list for a result, a code, message and details list for an error, and null for a method with no
 * handler. Event-channel tests register a listener, drive install sessions through the shadow
 * installer and idle the main looper so the callbacks run. They then compare the flattened session
 * maps that arrived.
 */
package app.usage

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.PendingIntent
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import io.flutter.embedding.engine.HostMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/**
 * These names must match the channels the plugin registers; HostMessenger routes by the string
 * alone, so a mismatch gives a null reply or no events.
 */
private const val METHODS = "package_checker_method_channel"
private const val EVENTS = "package_checker_event_channel"

@RunWith(RobolectricTestRunner::class)
class PackageCheckerPluginTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val messenger = HostMessenger()
    /**
     * Session maps in arrival order, flattened from every snapshot by listen.
     */
    private val events = mutableListOf<Map<*, *>>()
    private val installer get() = context.packageManager.packageInstaller
    private val plugin = PackageCheckerPlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)

    @Before
    fun attach() {
        // Registers the plugin's handlers on the messenger; without this step every call returns
        // null, as if no method were implemented.
        plugin.onAttachedToEngine(binding)
    }

    private fun call(method: String, arguments: Any? = null) = messenger.invokeMethod(METHODS, method, arguments)

    /**
     * Adds an activity with a MAIN/LAUNCHER filter, which makes the package count as installed for
     * getInstalledPackages and checkInstallationByPackageName.
     */
    private fun addLaunchableApp(packageName: String) {
        val activity = ComponentName(packageName, "$packageName.Main")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(activity)
            addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each event is a map whose values are the per-session maps; all values are appended, so a
     * snapshot holding two sessions adds two entries, and any other payload fails the cast.
     */
    private fun listen() = messenger.listen(EVENTS) { snapshot -> (snapshot as Map<*, *>).values.forEach { events.add(it as Map<*, *>) } }

    /**
     * Creates and opens a session for com.example.game, then idles so the created callback has run
     * before the test goes on.
     */
    private fun createSession(): Int {
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName("com.example.game")
        val id = installer.createSession(params)
        installer.openSession(id)
        return id.also { idle() }
    }

    @Test
    fun openAppLaunchesAnInstalledApp() {
        addLaunchableApp("com.example.game")

        assertEquals(listOf(true), call("openApp", mapOf("packageName" to "com.example.game")))
        assertEquals("com.example.game", shadowOf(context).nextStartedActivity.component?.packageName)
        // A package with no launchable activity answers false rather than an error.
        assertEquals(listOf(false), call("openApp", mapOf("packageName" to "com.example.absent")))
    }

    @Test
    fun openGooglePlayViewsTheUrlInThePlayStoreOrAnswersFalse() {
        val url = "https://play.google.com/store/apps/details?id=com.example.game"

        assertEquals(listOf(true), call("openGooglePlay", mapOf("url" to url)))
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        // Setting the package limits the view intent to the Play Store app.
        assertEquals("com.android.vending", intent.`package`)

        // With activity checks on, Robolectric throws when no activity resolves the intent, and
        // the test expects a false answer instead.
        shadowOf(context).checkActivities(true)
        assertEquals(listOf(false), call("openGooglePlay", mapOf("url" to url)))
    }

    @Test
    fun checkQueryAllPackagePermFollowsTheGrant() {
        assertEquals(listOf(false), call("checkQueryAllPackagePerm"))
        shadowOf(context).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
        assertEquals(listOf(true), call("checkQueryAllPackagePerm"))
    }

    @Test
    fun installedPackagesAreTheLaunchableOnes() {
        addLaunchableApp("com.example.game")
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName("com.example.service", "com.example.service.Main"))

        assertEquals(listOf(listOf("com.example.game")), call("getInstalledPackages"))
        assertEquals(listOf(true), call("checkInstallationByPackageName", mapOf("packageName" to "com.example.game")))
        // The service package is installed but has no launcher filter, so it counts as absent.
        assertEquals(listOf(false), call("checkInstallationByPackageName", mapOf("packageName" to "com.example.service")))
    }

    @Test
    fun checkUsagePermissionFollowsTheAppOpsModeThenTheGrant() {
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        // Sets the usage-stats app op for this app's own uid and package.
        fun setMode(mode: Int) = appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode)

        setMode(AppOpsManager.MODE_IGNORED)
        assertEquals(listOf(false), call("checkUsagePermission"))
        setMode(AppOpsManager.MODE_ALLOWED)
        assertEquals(listOf(true), call("checkUsagePermission"))
        // In MODE_DEFAULT the answer falls back to the PACKAGE_USAGE_STATS grant: false before it,
        // true after.
        setMode(AppOpsManager.MODE_DEFAULT)
        assertEquals(listOf(false), call("checkUsagePermission"))
        shadowOf(context).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS)
        assertEquals(listOf(true), call("checkUsagePermission"))
    }

    @Test
    fun handleUsagePermissionOpensTheOwnPageThenTheGenericOne() {
        assertEquals(listOf(true), call("handleUsagePermission"))
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
        // The first choice is the settings page for this app, addressed by a package: URI.
        assertEquals("package:${context.packageName}", intent.dataString)

        shadowOf(context).checkActivities(true)
        // With activity checks on and nothing resolving either intent, the answer is false.
        assertEquals(listOf(false), call("handleUsagePermission"))
        val generic = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        // Only the generic intent, which carries no data, is made resolvable, so the null data
        // below shows the fallback was started.
        shadowOf(context.packageManager).addResolveInfoForIntent(generic, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Usage" }
        })
        assertEquals(listOf(true), call("handleUsagePermission"))
        assertNull(shadowOf(context).nextStartedActivity.data)
    }

    @Test
    fun getPlayTimeSumsForegroundTimePerPackage() {
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // end is 10,000,000 ms; every package's stats span 1000 to end, the same window passed to
        // getPlayTime.
        val end = 10_000_000L
        for (name in listOf("a", "b", "c", "d")) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(name).setFirstTimeStamp(1000).setLastTimeStamp(end).build())
        }
        // a: a leading pause counts from the start; b: a repeated pause adds nothing.
        usage.addEvent("a", 4000, Event.ACTIVITY_PAUSED)
        // b: resumed at 5000 and paused at 6000, so 1000 ms; the second pause at 9000 has no
        // resume before it.
        usage.addEvent("b", 5000, Event.ACTIVITY_RESUMED)
        usage.addEvent("b", 6000, Event.ACTIVITY_PAUSED)
        usage.addEvent("b", 9000, Event.ACTIVITY_PAUSED)
        // c and d are still in front at the end: under one hour counts, longer does not.
        usage.addEvent("c", end - 1000, Event.ACTIVITY_RESUMED)
        // d is resumed exactly 3,600,000 ms before end, so at one hour it already falls on the
        // side that does not count.
        usage.addEvent("d", end - 3_600_000, Event.ACTIVITY_RESUMED)

        // e has no usage stats at all.
        val arguments = mapOf("packageNames" to listOf("a", "b", "c", "d", "e"), "start" to 1000L, "end" to end)
        // Expected: a 4000 − 1000 = 3000, b 6000 − 5000 = 1000, c end − (end − 1000) = 1000, d 0,
        // and no key for e.
        assertEquals(listOf(mapOf("a" to 3000L, "b" to 1000L, "c" to 1000L, "d" to 0L)), call("getPlayTime", arguments))
    }

    @Test
    fun checkPowerSaveModeFollowsTheDevice() {
        val power = shadowOf(context.getSystemService(PowerManager::class.java))
        power.setIsPowerSaveMode(true)
        assertEquals(listOf(true), call("checkPowerSaveMode"))
        power.setIsPowerSaveMode(false)
        assertEquals(listOf(false), call("checkPowerSaveMode"))
    }

    @Test
    fun missingArgumentsAndUnknownMethodsAreRefused() {
        for (method in listOf("openApp", "openGooglePlay", "checkInstallationByPackageName", "getPlayTime")) {
            // Each method that needs arguments refuses a call without them with code "404", a
            // message and null details.
            assertEquals(listOf("404", "arguments are empty", null), call(method))
        }
        // uninstallApp has no handler, so the reply is null, meaning not implemented.
        assertNull(call("uninstallApp"))
    }

    @Test
    fun installSessionEventsReachTheListener() {
        listen()
        val id = createSession()
        shadowOf(installer).setSessionActiveState(id, true)
        shadowOf(installer).setSessionProgress(id, 0.5f)
        val done = PendingIntent.getBroadcast(context, id, Intent("installed"), PendingIntent.FLAG_IMMUTABLE)
        installer.openSession(id).commit(done.intentSender)
        // Runs the queued callbacks: the active change, the progress change and the commit's
        // finish.
        idle()

        // One event per callback, in callback order, and each snapshot holds the single session.
        assertEquals(listOf("created", "activeChanged", "progressChanged", "finished"), events.map { it["event"] })
        assertEquals(listOf("idle", "idle", "idle", "success"), events.map { it["installResult"] })
        // The final snapshot reports progress 1 even though 0.5 was set last, and it keeps the
        // session active along with its package name.
        assertEquals(mapOf("sessionId" to id, "packageName" to "com.example.game", "progress" to 1f, "isActive" to true),
            events.last().filterKeys { it in setOf("sessionId", "packageName", "progress", "isActive") })
    }

    @Test
    fun aFinishedSessionIsPublishedOnceWithItsResultThenDropped() {
        listen()
        val failed = createSession()
        val cancelled = createSession()
        shadowOf(installer).setSessionActiveState(failed, true)
        shadowOf(installer).setSessionActiveState(cancelled, false)
        // A failure on an active session is reported as fail and one on an inactive session as
        // cancel, per the assertion below.
        shadowOf(installer).setSessionFails(failed)
        shadowOf(installer).setSessionFails(cancelled)
        idle()

        // Each snapshot holds every tracked session, so a session kept after finishing would show twice.
        val finished = events.filter { it["event"] == "finished" }
        assertEquals(listOf(failed to "fail", cancelled to "cancel"), finished.map { it["sessionId"] to it["installResult"] })
        // Both finished sessions report progress 1 whatever their outcome.
        assertEquals(listOf(1f, 1f), finished.map { it["progress"] })
    }

    @Test
    fun cancellingTheStreamForgetsTheSessions() {
        listen()
        val id = createSession()
        // Cancelling sends "cancel" to the plugin and removes the listener; the second listen then
        // starts a new stream.
        messenger.cancel(EVENTS)
        listen()
        shadowOf(installer).setSessionProgress(id, 0.5f)
        idle()

        // Only the created event from the first stream arrives: the progress change after
        // listening again produces nothing because the session was forgotten.
        assertEquals(listOf("created"), events.map { it["event"] })
    }

    @Test
    fun detachingStopsTheSessionUpdates() {
        listen()
        // Detaching after listening; the listener stays registered in the messenger, so any event
        // would still be recorded.
        plugin.onDetachedFromEngine(binding)
        createSession()

        // No events at all, not even created, once the plugin is detached.
        assertEquals(emptyList<Map<*, *>>(), events)
    }
}
