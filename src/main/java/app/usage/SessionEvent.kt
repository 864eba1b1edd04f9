/*
 * Kind of change last applied to a session; toName gives the string sent as the event field,
 * camel-cased for multi-word values such as activeChanged.
 */
package app.usage

/**
 * Session event types emitted by the plugin.
 */
enum class SessionEvent {
    IDLE,
    CREATED,
    ACTIVE_CHANGED,
    PROGRESS_CHANGED,
    FINISHED;

    companion object {
        fun toName(value: SessionEvent): String {
            return when (value) {
                IDLE -> "idle"
                CREATED -> "created"
                ACTIVE_CHANGED -> "activeChanged"
                PROGRESS_CHANGED -> "progressChanged"
                FINISHED -> "finished"
            }
        }
    }
}
