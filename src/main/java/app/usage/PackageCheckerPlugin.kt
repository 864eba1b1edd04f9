/*
 * Flutter plugin that exposes package, usage-time and power-save queries over a method channel and
 * install-session updates over an event channel. onAttachedToEngine builds the helpers from the
 * application context, binds both channels and registers the session callback with
 * PackageInstaller; onDetachedFromEngine undoes those three bindings. onMethodCall turns the
 * method name into a MethodCallName, checks for arguments where a command needs them, reads them
 * from a map and replies with the helper's result. The lateinit fields must be set in
 * onAttachedToEngine before any call arrives.
 */
package app.usage

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.PowerManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PackageCheckerPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var context: Context
    private lateinit var mChannel: MethodChannel
    private lateinit var eChannel: EventChannel

    private lateinit var packageInstaller: PackageInstaller
    private lateinit var devicePackageChecker: DevicePackageChecker
    private lateinit var installSessionChecker: InstallSessionChecker
    private lateinit var playTimeChecker: UsageTracker
    private lateinit var sessionCallback: PackageInstaller.SessionCallback

    private fun isPowerSaveModeOn(): Boolean {
        // Queries PowerManager on every call, so the reply reflects the current power-save
        // setting.
        return (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives any activity, so the helpers can keep it for the
        // plugin's lifetime.
        context = flutterPluginBinding.applicationContext

        packageInstaller = context.packageManager.packageInstaller
        devicePackageChecker = DevicePackageChecker(context)
        installSessionChecker = InstallSessionChecker(context)
        playTimeChecker = UsageTracker(context)

        mChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "package_checker_method_channel"
        )
        eChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "package_checker_event_channel"
        )
        mChannel.setMethodCallHandler(this)
        // installSessionChecker is the stream handler, so its onListen and onCancel decide when
        // session events are sent.
        eChannel.setStreamHandler(installSessionChecker)

        // The callback is kept in a field so that the same instance can be unregistered on detach.
        sessionCallback = installSessionChecker.createSessionCallback()
        packageInstaller.registerSessionCallback(sessionCallback)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handlers and the session callback stops further calls, stream events and
        // session updates from reaching this instance.
        mChannel.setMethodCallHandler(null)
        eChannel.setStreamHandler(null)
        packageInstaller.unregisterSessionCallback(sessionCallback)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {

        try {

            // An unknown method name throws IllegalArgumentException here, and the catch below
            // answers it with notImplemented.
            val name = MethodCallName.fromWireName(call.method)

            when (name) {
                MethodCallName.OPEN_APP -> {
                    // Null arguments are answered with error code "404", and the method returns
                    // without calling the helper.
                    if (call.arguments == null) {
                        result.error("404", "arguments are empty", null)
                        return
                    }
                    val args = call.arguments as Map<*, *>
                    val packageName = args["packageName"] as String
                    // The boolean reply tells the caller whether a launch intent existed for the
                    // package.
                    result.success(devicePackageChecker.launchApp(packageName))
                }
                MethodCallName.OPEN_GOOGLE_PLAY -> {
                    if (call.arguments == null) {
                        result.error("404", "arguments are empty", null)
                        return
                    }
                    val args = call.arguments as Map<*, *>
                    val url = args["url"] as String
                    result.success(devicePackageChecker.openStorePage(url))
                }
                MethodCallName.CHECK_QUERY_ALL_PACKAGE_PERM -> {
                    result.success(devicePackageChecker.hasQueryAllPackagesPermission())
                }
                MethodCallName.GET_INSTALLED_PACKAGES -> {
                    result.success(devicePackageChecker.getLaunchablePackageNames())
                }
                MethodCallName.CHECK_INSTALLATION_BY_PACKAGENAME -> {
                    if (call.arguments == null) {
                        result.error("404", "arguments are empty", null)
                        return
                    }
                    val args = call.arguments as Map<*, *>
                    val packageName = args["packageName"] as String
                    result.success(devicePackageChecker.isPackageInstalled(packageName))
                }
                MethodCallName.CHECK_USAGE_PERMISSION -> {
                    result.success(playTimeChecker.hasUsageStatsPermission())
                }
                MethodCallName.HANDLE_USAGE_PERMISSION -> {
                    result.success(playTimeChecker.requestUsageAccess())
                }
                MethodCallName.GET_PLAY_TIME -> {
                    if (call.arguments == null) {
                        result.error("404", "arguments are empty", null)
                        return
                    }
                    val args = call.arguments as Map<*, *>
                    val packageNames = mutableListOf<String>()
                    // The channel delivers an untyped list, so each item is cast to String one by
                    // one.
                    for (item in args["packageNames"] as List<*>) {
                        packageNames.add(item as String)
                    }

                    // start and end are cast to Long and passed with the package list to
                    // computeForegroundTime.
                    val start = args["start"] as Long
                    val end = args["end"] as Long
                    result.success(playTimeChecker.computeForegroundTime(packageNames, start, end))
                }
                MethodCallName.CHECK_POWER_SAVE_MODE -> {
                    result.success(isPowerSaveModeOn())
                }
            }
        }catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException thrown inside the dispatch, not only one for an unknown
            // name, ends up here and is answered with notImplemented.
            result.notImplemented()
        }
    }
}
