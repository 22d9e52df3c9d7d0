/*
 * Outcome of a file operation: bytes with a file name and mime type, or an error message with a
 * code.
 */
package com.drabevio.app.data

sealed class FileResult {
    data class Ok(val bytes: ByteArray, val fileName: String, val mime: String) : FileResult() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Ok) return false
            // Array contents are compared here because generated data-class equality checks a
            // ByteArray by reference.
            return bytes.contentEquals(other.bytes) && fileName == other.fileName && mime == other.mime
        }
        override fun hashCode(): Int = bytes.contentHashCode() * 31 + fileName.hashCode() * 31 + mime.hashCode()
    }
    data class Err(val msg: String, val code: Int) : FileResult()
}
