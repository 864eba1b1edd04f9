/*
 * Copies an input stream to an output stream through one reused buffer until read returns -1, and
 * returns the number of bytes copied; neither stream is closed.
 */
package io.files

import java.io.InputStream
import java.io.OutputStream

public fun InputStream.copyBytesTo(out: OutputStream, bufferSize: Int): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}
