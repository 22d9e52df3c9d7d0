/*
 * Pairs downloaded bytes with their name and mime.
 */
package com.drabevio.app.data

/** 下载回来的文件：字节 + 文件名 + mime。 */
class DownloadedFile(
    val bytes: ByteArray,
    val fileName: String,
    val mime: String,
) {
    /**
     * Rounds up: 1025 bytes gives 2.
     */
    val sizeKb: Int get() = (bytes.size + 1023) / 1024
}
