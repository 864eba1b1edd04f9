/*
 * Tracks package-installer sessions in a map keyed by session id and pushes the whole map to the
 * Flutter event stream on every change. createSessionCallback returns a callback whose events add,
 * update and remove entries, and each change calls publishSessions, which sends nothing until
 * onListen has stored a sink. Progress of 0.7 or more schedules removeFinishedSessions on the
 * main-thread handler after 15 seconds. onFinished, removeFinishedSessions and onCancel each clear
 * the pending posts, and onCancel also drops the sink and every tracked session.
 */
package app.usage

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import java.time.Instant

class InstallSessionChecker(private val context: Context) : EventChannel.StreamHandler {

    private var sink: EventChannel.EventSink? = null

    private val packageInstaller = context.packageManager.packageInstaller
    /**
     * Only sessions seen in onCreated get an entry, so the other callbacks ignore ids that are not
     * in this map.
     */
    private val sessions = HashMap<Int, CurrentSessionInfo>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Copies every session into a plain map so the channel receives values rather than the mutable
     * objects; with no listener the sink is null and nothing is sent.
     */
    private fun publishSessions() {
        val snapshot = HashMap<Int, Map<String, Any?>>()
        for ((key, value) in sessions) {
            snapshot[key] = value.toMap()
        }
        sink?.success(snapshot)
    }

    private fun buildSessionInfo(
        event: SessionEvent,
        sessionInfo: PackageInstaller.SessionInfo
    ): CurrentSessionInfo {
        return CurrentSessionInfo(
            event = event,
            sessionId = sessionInfo.sessionId,
            packageName = sessionInfo.appPackageName,
            progress = sessionInfo.progress,
            created = Instant.now().toEpochMilli(),
            updated = Instant.now().toEpochMilli(),
            isActive = sessionInfo.isActive
        )
    }

    /**
     * Only entries already marked SUCCESS and still active are reported as FINISHED, with one
     * publish per entry, and are then removed. Keys are collected first because removing from the
     * HashMap while iterating it would throw ConcurrentModificationException.
     */
    fun removeFinishedSessions() {
        val finishedKeys = ArrayList<Int>()
        for ((key, value) in sessions) {
            if (value.installResult == InstallResult.SUCCESS && value.isActive) {
                value.event = SessionEvent.FINISHED
                value.installResult = InstallResult.SUCCESS
                publishSessions()
                finishedKeys.add(value.sessionId)
            }
        }
        for (key in finishedKeys) {
            sessions.remove(key)
        }
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Create a session callback.
     *
     * @return Callback instance.
     */
    fun createSessionCallback(): PackageInstaller.SessionCallback {
        return object : PackageInstaller.SessionCallback() {
            override fun onActiveChanged(sessionId: Int, active: Boolean) {
                sessions[sessionId]?.apply {
                    event = SessionEvent.ACTIVE_CHANGED
                    isActive = active
                    updated = Instant.now().toEpochMilli()
                    publishSessions()
                }
            }

            override fun onBadgingChanged(sessionId: Int) {}

            override fun onCreated(sessionId: Int) {
                // getSessionInfo returns null when the session no longer exists, and in that case
                // nothing is tracked or published.
                val sessionInfo = packageInstaller.getSessionInfo(sessionId)
                if (sessionInfo != null) {
                    sessions[sessionId] = buildSessionInfo(SessionEvent.CREATED, sessionInfo)
                    publishSessions()
                }
            }

            override fun onFinished(sessionId: Int, success: Boolean) {
                sessions[sessionId]?.apply {
                    handler.removeCallbacksAndMessages(null)
                    progress = 1f
                    event = SessionEvent.FINISHED
                    updated = Instant.now().toEpochMilli()
                    if (success) {
                        installResult = InstallResult.SUCCESS
                    } else {
                        // A failed session that is still active counts as FAIL; one that is no
                        // longer active counts as CANCEL.
                        installResult = if (isActive) {
                            InstallResult.FAIL
                        } else {
                            InstallResult.CANCEL
                        }
                    }
                    publishSessions()
                    // The entry is removed only after publishing, so the final state reaches the
                    // stream once.
                    sessions.remove(sessionId)
                }
            }

            override fun onProgressChanged(sessionId: Int, progress: Float) {
                sessions[sessionId]?.apply {
                    event = SessionEvent.PROGRESS_CHANGED
                    this.progress = progress
                    updated = Instant.now().toEpochMilli()
                    publishSessions()
                    // Near the end of an install, sweep completed sessions after a delay
                    if (progress >= 0.7) {
                        // Every progress update at 0.7 or above posts another sweep, for example
                        // at 0.7, 0.8 and 0.9; these posts are cleared only by onFinished, the
                        // sweep itself or onCancel.
                        handler.postDelayed(this@InstallSessionChecker::removeFinishedSessions, 15000L)
                    }
                }
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        this.sink = null
        handler.removeCallbacksAndMessages(null)
        sessions.clear()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.sink = events
    }
}
