/*
 * Classifies a usage event as a move to foreground or background, using activity resume and pause
 * events on Q and later and the older move events before that.
 */
package app.usage

import android.app.usage.UsageEvents
import android.os.Build

internal fun UsageEvents.Event.isBackgroundEvent(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    this.eventType == UsageEvents.Event.ACTIVITY_PAUSED
} else {
    this.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND
}

internal fun UsageEvents.Event.isForegroundEvent(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    this.eventType == UsageEvents.Event.ACTIVITY_RESUMED
} else {
    this.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
}
