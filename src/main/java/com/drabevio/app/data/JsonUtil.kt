/*
 * Helpers for reading kotlinx.serialization objects without throwing. Each accessor casts the
 * element to the JSON kind it expects, and returns a fallback when the key is missing or the kind
 * differs. optNum passes its text on to 格式化数值 for decimal formatting. prettyTime and dateOnly cut
 * fixed-length prefixes from timestamp text.
 */
package com.drabevio.app.data

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** 安全取字段为字符串，缺失/为 null 时返回 fallback */
fun JsonObject.optStr(key: String, fallback: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: fallback

/** 安全取字段为 Int，缺失/非数字时返回 fallback */
fun JsonObject.optInt(key: String, fallback: Int = 0): Int {
    // A nested object or array fails this cast and yields the fallback.
    val p = this[key] as? JsonPrimitive ?: return fallback
    // Text such as "12.7" fails intOrNull, so it is parsed as a double and truncated toward zero:
    // "12.7" gives 12 and " -3.9 " gives -3.
    return p.intOrNull ?: (
        p.contentOrNull?.trim()?.toDoubleOrNull()?.toInt() ?: fallback
    )
}

/** optStr / optInt 的普通函数写法：optStr(obj, key) */
fun optStr(obj: JsonObject, key: String): String = obj.optStr(key)
/**
 * These wrappers always use the default fallbacks, "" and 0.
 */
fun optInt(obj: JsonObject, key: String): Int = obj.optInt(key)

/** 安全取字段为 Boolean */
fun JsonObject.optBool(key: String, fallback: Boolean = false): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: fallback

/** 安全取嵌套对象 */
fun JsonObject.optObj(key: String): JsonObject? = this[key] as? JsonObject

/** 安全取数组 */
fun JsonObject.optArray(key: String): JsonArray? = this[key] as? JsonArray

/** JsonElement -> JsonObject（若不是对象则为 null） */
fun JsonElement.asObjectOrNull(): JsonObject? = this as? JsonObject

/**
 * 若时间为 "yyyy-MM-dd HH:mm..." 形式，裁出年-月-日 时分，丢掉秒；
 * 其他形式只去掉首尾空白。
 */
fun prettyTime(raw: String): String {
    var s = raw.trim()
    // Index 10 must be the space between date and time, so text with a "T" separator, or shorter
    // than 16 characters, is only trimmed.
    if (s.length >= 16 && s[10] == ' ') s = s.substring(0, 16)
    return s
}

/** 取出前 10 个字符（yyyy-MM-dd 日期部分）。 */
fun dateOnly(raw: String): String {
    var s = raw.trim()
    // There is no format check here, so any trimmed text of 10 or more characters is cut to 10.
    if (s.length >= 10) s = s.substring(0, 10)
    return s
}

/**
 * 把数字文本格式化为指定小数位。
 * - decimals>0 → 保留指定位数小数
 * - decimals<=0 → 取整
 * 非数字原样返回（去掉首尾空白）。
 */
fun 格式化数值(原值: String, decimals: Int): String {
    val v = 原值.trim().toDoubleOrNull() ?: return 原值.trim()
    // toLong truncates, so "3.99" with decimals 0 gives "3". "%.2f" rounds instead, so "3.456"
    // gives "3.46".
    return if (decimals <= 0) v.toLong().toString()
    else String.format(Locale.CHINA, "%.${decimals}f", v)
}

/** 取数值字段并格式化为指定小数位，缺失/为 null/空白时返回空串 */
fun JsonObject.optNum(key: String, decimals: Int = 2): String {
    // Missing, null and blank values all give "", so the result can be shown directly.
    val el = this[key] ?: return ""
    if (el is JsonNull) return ""
    val p = el as? JsonPrimitive ?: return ""
    val raw = p.contentOrNull ?: return ""
    if (raw.isBlank()) return ""
    return 格式化数值(raw, decimals)
}
