package com.drabevio.app.data

/**
 * 服务器基址规范化——把用户输入的服务器地址规整成确保带协议段、
 * 不带尾斜杠的形态。
 */
object ServerUrl {
    /** 规整：补 `https://`、去尾斜杠（保留 path）。空串原样返回。 */
    fun normalize(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return ""
        val withProto = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }
        return withProto.trimEnd('/')
    }

    /** 是否为 `https://` 地址。 */
    fun isSecure(url: String): Boolean = url.startsWith("https://")

    /** 基本合法性：规整后去掉协议段的部分非空、不含空格且含点。 */
    fun isValid(url: String): Boolean {
        val u = normalize(url)
        if (u.isEmpty()) return false
        val rest = u.removePrefix("https://").removePrefix("http://")
        return rest.isNotEmpty() && !rest.contains(' ') && rest.contains('.')
    }

    /**
     * 把资源 URL 解析成绝对 http(s) 地址。
     *
     * - 绝对 `http(s)://` 原样返回；`//host/path` 协议相对继承 [base] 的协议；
     * - 其余按 [base] 拼接成绝对地址（`/path` 直接拼，其它补一个 `/`）；
     * - [url] 为空、或 [base] 为空或不带 http(s) 协议时返回空串。
     */
    fun absolute(url: String, base: String): String {
        val u = url.trim()
        if (u.isEmpty()) return ""
        when {
            u.startsWith("http://") || u.startsWith("https://") -> return u
            u.startsWith("//") -> return (if (isSecure(base)) "https:" else "http:") + u
        }
        val origin = base.trim().trimEnd('/')
        if (origin.isEmpty() || (
                !origin.startsWith("http://") && !origin.startsWith("https://")
                )
        ) return ""
        return if (u.startsWith("/")) "$origin$u" else "$origin/$u"
    }

    /** 仅绝对 http(s) 地址可加载。 */
    fun loadable(url: String): Boolean =
        url.startsWith("http://") || url.startsWith("https://")
}
