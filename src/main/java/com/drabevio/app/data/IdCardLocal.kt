/*
 * Works out ID-number facts on the device from a raw string: each public method first strips
 * whitespace and uppercases through clean, then branches on length 15 or 18, and returns an empty
 * string or null for any other length. to18 upgrades 15-character numbers to 18, and the
 * yyyy-MM-dd text from birthday can feed age, which compares it with the current Calendar date.
 */
package com.drabevio.app.data

import java.util.Calendar

/**
 * 本地（端侧）证件号计算：15→18 位转换与补 19、年龄、性别、出生日期。
 * 校验码按 ISO 7064 MOD 11-2 计算。
 */
object IdCardLocal {
    private val 权重 = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private val 校验码 = arrayOf("1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2")

    /** 去除全部空白、转大写（用于匹配/存储）。 */
    fun clean(raw: String): String = raw.replace("\\s+".toRegex(), "").uppercase()

    /** 15→18 位（自动补 19）；已是 18 位返回清洗后的；其它返回空串（未录入/非法）。 */
    fun to18(raw: String): String {
        var s = clean(raw)
        when (s.length) {
            15 -> {
                // 18 = 前6 + "19" + 后9(含顺序码+性别位) + 校验码，对前17位做权重校验
                val b = s.substring(0, 6) + "19" + s.substring(6)
                var sum = 0
                // Multiplies each of the first 17 digits by its weight and sums them; sum % 11
                // then indexes 校验码, so a sum of 200 picks index 2.
                for (i in 0..16) sum += (b[i] - '0') * 权重[i]
                s = b + 校验码[sum % 11]
            }
            // An 18-character input is returned unchanged; its check character is neither
            // recomputed nor verified.
            18 -> Unit
            else -> s = ""
        }
        return s
    }

    /** 15 或 18 位 = 完整号，其余为未录入。 */
    fun isComplete(raw: String): Boolean {
        val len = clean(raw).length
        return len == 15 || len == 18
    }

    /** 性别：15位第15位、18位第17位，奇=男、偶=女；未录入返回 null。 */
    fun gender(raw: String): String? {
        val s = clean(raw)
        val n = when (s.length) {
            15 -> s[14] - '0'
            18 -> s[16] - '0'
            else -> return null
        }
        return if (n % 2 == 0) "女" else "男"
    }

    /** 由号码取出生日期 yyyy-MM-dd（只校验月 1~12、日 1~31）。 */
    fun birthday(raw: String): String? {
        val s = clean(raw)
        val y: String; val mo: String; val d: String
        when (s.length) {
            15 -> { y = "19" + s.substring(6, 8); mo = s.substring(8, 10); d = s.substring(10, 12) }
            18 -> { y = s.substring(6, 10); mo = s.substring(10, 12); d = s.substring(12, 14) }
            else -> return null
        }
        val mm = mo.toIntOrNull() ?: return null
        val dd = d.toIntOrNull() ?: return null
        if (mm !in 1..12 || dd !in 1..31) return null
        return "$y-$mo-$d"
    }

    /** 由生日（yyyy-M-d）算周岁；非法/越界（0~150 外）返回 null。 */
    fun age(birthday: String): Int? {
        val p = birthday.trim().split("-")
        if (p.size != 3) return null
        val y = p[0].toIntOrNull() ?: return null
        val m = p[1].toIntOrNull() ?: return null
        val d = p[2].toIntOrNull() ?: return null
        // todayInts shifts Calendar's 0-based month to 1..12 so it lines up with the parsed month.
        val today = todayInts(Calendar.getInstance())
        var a = today[0] - y
        // Drops one year while this year's birthday is still ahead: born 2000-12-5 with today
        // 2024-6-1 gives 24 - 1 = 23.
        if (m > today[1] || (m == today[1] && d > today[2])) a -= 1
        return if (a in 0..150) a else null
    }

    /** 今天的 [年, 月(1~12), 日]。 */
    private fun todayInts(日历: Calendar): IntArray =
        intArrayOf(日历.get(Calendar.YEAR), 日历.get(Calendar.MONTH) + 1, 日历.get(Calendar.DAY_OF_MONTH))
}
