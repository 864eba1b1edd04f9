/*
 * Outcome of an install session; toName gives the lowercase string that CurrentSessionInfo.toMap
 * sends for each value.
 */
package app.usage

enum class InstallResult {
    IDLE,
    PROGRESSING,
    SUCCESS,
    FAIL,
    CANCEL;

    companion object {
        fun toName(value: InstallResult): String = when (value) {
            IDLE -> "idle"
            PROGRESSING -> "progressing"
            SUCCESS -> "success"
            FAIL -> "fail"
            CANCEL -> "cancel"
        }
    }
}
