/*
 * Checks how the file exceptions build their messages from file, other file and reason, and how
 * copyBytesTo copies one stream into another.
 */
package io.files

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class FilesTest {
    @Test
    fun exceptionMessagesLeaveOutNullParts() {
        assertEquals("a.txt -> b.txt: denied", FileSystemException(File("a.txt"), File("b.txt"), "denied").message)
        // A null other file is left out together with its arrow.
        assertEquals("a.txt: denied", AccessDeniedException(File("a.txt"), null, "denied").message)
        // With no other file and no reason, the message is just the path.
        assertEquals("a.txt", NoSuchFileException(File("a.txt")).message)
    }

    @Test
    fun copyBytesToCopiesThroughASmallBufferAndClosesNothing() {
        var closed = 0
        val input = object : ByteArrayInputStream("hello".toByteArray()) {
            override fun close() { closed++ }
        }
        val output = object : ByteArrayOutputStream() {
            override fun close() { closed++ }
        }

        // With a 2-byte buffer, "hello" moves in chunks of 2, 2 and 1; the return value is the
        // total, 5.
        assertEquals(5L, input.copyBytesTo(output, 2))
        assertArrayEquals("hello".toByteArray(), output.toByteArray())
        // The overridden close methods count their calls, which shows that the copy closes neither
        // stream.
        assertEquals(0, closed)
    }
}
