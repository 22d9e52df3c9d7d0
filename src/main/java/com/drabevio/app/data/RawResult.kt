package com.drabevio.app.data

sealed class RawResult {
    data class Ok(val bytes: ByteArray) : RawResult() {
        /**
         * Overridden because data-class equality compares ByteArray by reference; this compares
         * byte contents, matching contentHashCode below.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Ok) return false
            return bytes.contentEquals(other.bytes)
        }
        override fun hashCode(): Int = bytes.contentHashCode()
    }
    data class Err(val msg: String, val code: Int) : RawResult()
}
