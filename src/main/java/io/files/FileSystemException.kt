/*
 * Base IOException holding a file, an optional second file and a reason, with its message built by
 * fileExceptionMessage.
 */
package io.files

import java.io.File
import java.io.IOException

open class FileSystemException(
    private val file: File,
    private val otherFile: File?,
    private val reason: String?
) : IOException(fileExceptionMessage(file, otherFile, reason))
