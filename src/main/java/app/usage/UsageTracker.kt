/*
 * Measures how long chosen apps stayed in the foreground within a time window, using the system
 * usage-stats service, and checks or requests the usage-access grant that those queries need.
 * computeForegroundTime takes per-package event lists from eventsByPackage and pairs foreground
 * events with background events to sum the time. requestUsageAccess opens the system usage-access
 * screen, and falls back to the same screen without a package when the first one cannot be opened.
 */
package app.usage

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date

internal class UsageTracker(private val context: Context) {
    private val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    private val dayStart = Date(
        LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).toEpochSecond(ZoneOffset.UTC) * 1000
    )
    
    /**
     * Keeps only requested packages that also have aggregated stats in the window; such a package
     * with no events maps to an empty list, and every other package is absent from the result.
     */
    private fun eventsByPackage(
        packageNames: List<String>,
        startTime: Long,
        endTime: Long,
    ): HashMap<String, MutableList<UsageEvents.Event>> {
        val packages = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime)!!
            .filterKeys { packageNames.contains(it) }.keys
        val usageEvents = usageStatsManager.queryEvents(startTime, endTime)
        
        val packageEvents = HashMap<String, MutableList<UsageEvents.Event>>().apply {
            packages.forEach { packageName ->
                put(packageName, mutableListOf())
            }
        }
        
        while (usageEvents.hasNextEvent()) {
            // A new Event is needed on each step because getNextEvent fills the object passed in,
            // so reusing one object would make every list entry the same event.
            val event = UsageEvents.Event()
            usageEvents.getNextEvent(event)
            val packageName = event.packageName
            if (packages.contains(packageName)) {
                packageEvents.getOrPut(packageName) { mutableListOf() }.add(event)
            }
        }
        return packageEvents
    }
    
    fun computeForegroundTime(
        packageNames: List<String>,
        startTime: Long,
        endTime: Long
    ): HashMap<String, Long> {
        return HashMap<String, Long>().apply {
            eventsByPackage(packageNames, startTime, endTime).forEach { (packageName, events) ->
                var foregroundTime = 0L
                var hasForegroundEvent = false
                
                // Starting at startTime lets a background event at index 0 count from the window
                // start, for an app already in front when the window opened: with startTime 1000
                // and a first background event at 1500, 500 is added.
                var lastEventTime = startTime
                
                events.forEachIndexed { i, event ->
                    if (event.isForegroundEvent()) {
                        lastEventTime = event.timeStamp
                        hasForegroundEvent = true
                    }
                    // Any other background event counts only after an unmatched foreground event;
                    // a foreground event at 2000 followed by a background event at 2600 adds 600.
                    if (event.isBackgroundEvent() && (i == 0 || hasForegroundEvent)) {
                        val periodDuration = event.timeStamp - lastEventTime
                        lastEventTime = event.timeStamp
                        foregroundTime += periodDuration
                        hasForegroundEvent = false
                    }
                }
                
                // An app still in front at endTime gets the span since its last foreground event
                // only if that span is under an hour: a 30-minute span is added, a 2-hour span
                // adds nothing.
                if (hasForegroundEvent) {
                    val periodDuration = endTime - lastEventTime
                    if (periodDuration < DateUtils.HOUR_IN_MILLIS)
                        foregroundTime += periodDuration
                }
                
                put(packageName, foregroundTime)
            }
        }
        
    }
    
    fun hasUsageStatsPermission(): Boolean {
        val appops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.packageName
            )
        } else {
            appops.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.packageName
            )
        }
        // MODE_DEFAULT means the app-op has no explicit setting, so the PACKAGE_USAGE_STATS
        // permission grant decides; for any other mode, only MODE_ALLOWED counts as granted.
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }
    
    /**
     * Only ActivityNotFoundException leads to a retry without the package URI; any other failure
     * is logged and false is returned, and true means an activity was started.
     */
    fun requestUsageAccess(): Boolean {
        try {
            return openUsageAccessSettings(context.packageName);
        } catch (e: ActivityNotFoundException) {
            try {
                return openUsageAccessSettings(null);
            } catch (e2: Exception) {
                Log.e("retry-HandlePermission", "Exception: ", e2)
            }
           
        } catch (e3: Exception) {
            Log.e("HandlePermission", "Exception: ", e3)
        }
        return false
        
    }
    
    private fun openUsageAccessSettings(packageName: String?): Boolean {
        val uri = if (packageName != null) Uri.parse("package:$packageName") else null

        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, uri)
        } else {
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        }
        // NEW_TASK is added because context need not be an Activity, and starting an activity from
        // another kind of context without this flag can throw.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
