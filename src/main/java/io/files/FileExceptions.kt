/*
 * Builds the exception message from the file, then " -> other" and ": reason", each added only
 * when it is non-null.
 */
package io.files

import java.io.File

internal fun fileExceptionMessage(file: File, other: File?, reason: String?): String {
    return buildString {
        append(file)
        if (other != null) {
            append(" -> ").append(other)
        }
        if (reason != null) {
            append(": ").append(reason)
        }
    }
}
