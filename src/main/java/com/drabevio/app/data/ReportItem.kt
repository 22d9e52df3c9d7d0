/*
 * Serializable labelled value whose text property formats only the number, never the unit.
 */
package com.drabevio.app.data

import java.util.Locale

import kotlinx.serialization.Serializable

/**
 * 分组内的单项指标。
 * [decimals]：展示位数。0 为整数。
 */
@Serializable
data class ReportItem(
    val label: String = "",
    val value: Double = 0.0,
    val unit: String = "",
    val decimals: Int = 0,
) {
    /** 仅用数字展示，不带单位 */
    val text: String
        get() = if (decimals <= 0) {
            // toLong truncates toward zero, so 2.7 shows as 2 and -2.7 as -2.
            value.toLong().toString()
        } else {
            // With decimals 2, 3.14159 rounds to 3.14.
            String.format(Locale.CHINA, "%.${decimals}f", value)
        }
}
