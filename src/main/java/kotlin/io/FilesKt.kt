/*
 * Resolves one path against another, writes a string to a file stream in a given charset, and
 * reads a whole file as UTF-8 text. Long strings are encoded chunk by chunk through reused char
 * and byte buffers, carrying at most one character between chunks.
 */
@file:JvmMultifileClass
@file:JvmName("FilesKt")

package kotlin.io

import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

public fun File.B(relative: String): File {
    val other = File(relative)

    val otherPath = other.path

    val separatorIndex = otherPath.indexOf(File.separatorChar, 0)
    // With '/' as separator, "C:/b" has its first separator at index 2 preceded by ':', so it
    // counts as absolute and is returned unchanged.
    val isAbsolute = when {
        separatorIndex == 0 -> {
            // starts with a separator, like "/a/b" => absolute
            true
        }
        separatorIndex > 0 -> {
            // relative something like "a/b/my.txt" => relative
            // something like "C:/b/my.txt" => absolute
            otherPath[separatorIndex - 1] == ':'
        }
        separatorIndex == -1 -> {
            // drive only, like "C:"
            otherPath.endsWith(':')
        }
        else -> false
    }

    if (isAbsolute) return other

    val thisPath = this.path
    // An empty base yields just the relative path; "a" with "b" gives "a/b", while "a/" avoids a
    // doubled separator.
    val thisPathNeedsSeparator = thisPath.isNotEmpty() && !thisPath.endsWith(File.separatorChar)
    return File("$thisPath${if (thisPathNeedsSeparator) File.separator else ""}$other")
}

internal fun FileOutputStream.writeTextImpl(string: String, charset: Charset) {
    // Strings shorter than two default buffers are encoded in one call.
    if (string.length < DEFAULT_BUFFER_SIZE * 2) {
        write(string.toByteArray(charset))
    } else {
        val encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)

        val bufferSize = DEFAULT_BUFFER_SIZE
        val charBuffer = CharBuffer.allocate(bufferSize)
        // Sized for the encoder's worst case per char, so one chunk fits; if encoding still
        // overflowed, check below throws IllegalStateException.
        val byteBuffer = ByteBuffer.allocate(bufferSize * (Math.ceil((encoder.maxBytesPerChar()).toDouble()).toFloat()).toInt())

        var startIndex = 0
        var hasCarry = false

        while (startIndex < string.length) {
            val bufRemaining = bufferSize - (if (hasCarry) 1 else 0) // 1 is for carry
            val length = minOf(bufRemaining, string.length - startIndex)
            val endIndex = startIndex + length

            string.toCharArray(charBuffer.array(), if (hasCarry) 1 else 0, startIndex, endIndex)

            (charBuffer as Buffer).limit(length + (if (hasCarry) 1 else 0))

            val coderResult = encoder.encode(charBuffer, byteBuffer, endIndex == string.length)

            check(coderResult.isUnderflow)

            write(byteBuffer.array(), 0, byteBuffer.position())

            // Before end of input the encoder may leave a trailing high surrogate unread; it is
            // copied to index 0 and prefixed to the next chunk, which is why one slot is reserved.
            if (charBuffer.position() != charBuffer.limit()) {
                // carry should be set
                charBuffer.put(0, charBuffer.get())
                hasCarry = true
            } else {
                hasCarry = false
            }

            (charBuffer as Buffer).clear()
            (byteBuffer as Buffer).clear()

            startIndex = endIndex
        }
    }
}

/**
 * Decodes the whole file as UTF-8 and closes the reader afterwards.
 */
public fun File.В(): String = inputStream().reader(Charsets.UTF_8).use { it.readText() }
