/*
 * A FileSystemException subtype that passes its three arguments straight through to it.
 */
package io.files

import java.io.File

class AccessDeniedException(file: File, otherFile: File?, reason: String?) : FileSystemException(file, otherFile, reason)
