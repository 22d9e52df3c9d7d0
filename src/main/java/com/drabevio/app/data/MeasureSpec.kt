package com.drabevio.app.data

import kotlinx.serialization.Serializable

/** 测量项：字段名、标签、单位与小数位数。 */
@Serializable
data class MeasureSpec(
    val field: String = "",
    val label: String = "",
    val unit: String = "",
    val decimals: Int = 2,
)
