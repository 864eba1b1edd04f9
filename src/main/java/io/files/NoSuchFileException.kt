/*
 * A FileSystemException subtype whose second file and reason default to null.
 */
package io.files

import java.io.File

class NoSuchFileException(file: File, otherFile: File? = null, reason: String? = null) : FileSystemException(file, otherFile, reason)
