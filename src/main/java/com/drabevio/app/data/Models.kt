/*
 * Defines four age bands and a yes/no truth check for JSON values.
 */
package com.drabevio.app.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 年龄分段。 */
val AGE_BANDS: List<AgeBand> = listOf(
    AgeBand("0-17 岁", 0, 17),
    AgeBand("18-34 岁", 18, 34),
    AgeBand("35-59 岁", 35, 59),
    AgeBand("60 岁及以上", 60, 200),
)

/**
 * 「是/否」字段的真值判断：
 * 仅当值为 "true"/"1"/"yes" 时为 true。
 */
internal fun 判真(值: JsonElement?): Boolean {
    // Null, JSON null or non-primitive input returns false; trimming and lowercasing let " YES "
    // or "True" match.
    val v = (值 as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase() ?: return false
    return v == "true" || v == "1" || v == "yes"
}
