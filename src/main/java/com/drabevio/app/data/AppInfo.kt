/*
 * Holds the app version string and derives an integer version code from it when the object
 * initializes.
 */
package com.drabevio.app.data

object AppInfo {
    const val VERSION = "1.6.6"

    val VERSION_CODE: Int = 序号化(VERSION)

    private fun 序号化(名称: String): Int {
        val 模式 = Regex("""(\d+)(?:\.(\d+))?(?:\.(\d+))?""")
        val 值 = 模式.find(名称.trim()) ?: return 0
        val 主版本 = 值.groupValues[1].toIntOrNull() ?: 0
        val 次版本 = 值.groupValues[2].toIntOrNull() ?: 0
        val 修订号 = 值.groupValues[3].toIntOrNull() ?: 0
        // For example, 1.6.6 becomes 10000 + 600 + 6 = 10606; missing parts count as zero.
        return 主版本 * 10000 + 次版本 * 100 + 修订号
    }
}
