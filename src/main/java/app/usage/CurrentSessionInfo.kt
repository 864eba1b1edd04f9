/*
 * Mutable snapshot of one install session: the session callbacks change event, progress, isActive,
 * installResult and updated in place, and toMap flattens the snapshot into string-keyed values,
 * with both enums turned into their string names, for the event stream.
 */
package app.usage

import java.time.Instant

data class CurrentSessionInfo(
    var event: SessionEvent = SessionEvent.IDLE,
    val sessionId: Int = 0,
    val packageName: String?,
    var progress: Float = 0f,
    val created: Long = Instant.now().toEpochMilli(),
    var updated: Long = Instant.now().toEpochMilli(),
    var isActive: Boolean = false,
    var installResult: InstallResult = InstallResult.IDLE
) {
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "event" to SessionEvent.toName(event),
            "sessionId" to sessionId,
            "packageName" to packageName,
            "progress" to progress,
            "created" to created,
            "updated" to updated,
            "isActive" to isActive,
            "installResult" to InstallResult.toName(installResult)
        )
    }
}
