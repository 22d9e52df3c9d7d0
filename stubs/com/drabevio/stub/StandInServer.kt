// Stand-in for the app's server (the real server is a separate program that can't be had here).
// A small in-memory HTTP server on 127.0.0.1 answering the app's calls `api/<file>.php?act=<act>`
// (JSON or multipart POST, `Authorization: Bearer <token>`) with {"code":0,"msg":…,"data":…,"count":n};
// a failure is a non-zero code with a message, a missing or unknown token is code 401.
// Tests: `StandInServer(0).start()` … `baseUrl` … `stop()`. Local run: main(port [download folder]).
// Schemas, dictionaries and settings it starts with are in StandInSeed.kt.
package com.drabevio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Every request goes through one handler that holds a lock on the server object, so calls run one
 * at a time against in-memory lists and maps, and sites, accounts, records, photos, logs and
 * dictionary items all draw ids from the one shared counter. The handler merges query parameters
 * with a JSON or multipart body into one parameter object. It checks the bearer token for every
 * call except the three open ones, dispatches on "file/act", and wraps the result: raw bytes are
 * sent as they are, paged rows get a count, and a thrown Fail or other exception becomes a code
 * and message inside an HTTP 200 JSON reply. Each session ties an account to one site, and roster
 * and photo calls see only that site's data. State lasts only as long as the object and is never
 * written to disk. start() must run before port, baseUrl or stop() are used, because they read the
 * HTTP server that start() creates.
 */
class StandInServer(private val requestedPort: Int = 0) {
    companion object {
        const val ADMIN_USER = "admin"
        const val ADMIN_PASSWORD = "admin123"
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val EXPIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        private val OPEN = setOf("mobile/ping", "mobile/login", "mobile/app_version")
        private const val TOKEN_SECONDS = 7 * 24 * 3600L
    }

    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Paged(val rows: List<JsonElement>, val count: Int)
    private class Raw(val bytes: ByteArray, val type: String)
    private class Admin(
        val id: Int, var username: String, var pwHash: String, var realname: String, var duty: String, var role: String,
        var phone: String, var status: Int, var siteId: Int, var remark: String, val createdAt: String,
        var lastLoginAt: String? = null, var loginCount: Int = 0,
    )
    private class Site(
        val id: Int, var name: String, var code: String, var domain: String, val isMain: Boolean, var status: Int,
        var sortOrder: Int, var expireAt: String, var remark: String, val createdAt: String,
    )
    private class Rec(val id: Int, val table: String, val siteId: Int, val f: MutableMap<String, String>, val createdAt: String, var updatedAt: String)
    private class Photo(
        val id: Int, val siteId: Int, val module: String, val table: String, val recordId: Int, val note: String,
        val bytes: ByteArray, val adminName: String, val createdAt: String,
    )
    private class Log(val id: Int, val siteId: Int, val adminName: String, val module: String, val action: String, val detail: String, val ip: String, val at: LocalDateTime)
    private class Dict(val id: Int, var type: String, var code: String, var name: String, var value: String, var sort: Int, var status: Int, var remark: String)
    private class Session(val adminId: Int, var siteId: Int, val expires: Long)
    private class Call(val ex: HttpExchange, val p: JsonObject, val file: ByteArray?) {
        var admin: Admin? = null
        var site: Site? = null
        var token = ""
        fun str(k: String): String = (p[k] as? JsonPrimitive)?.contentOrNull ?: ""
        fun int(k: String): Int = str(k).trim().toDoubleOrNull()?.toInt() ?: 0
        val a get() = admin!!
        val s get() = site!!
    }

    private lateinit var http: HttpServer
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** Files served by `GET /download/<name>` (e.g. the app update package); [downloadDir] is looked in next. */
    val files: MutableMap<String, ByteArray> = mutableMapOf()
    var downloadDir: File? = null

    private var nextId = 1
    private val sites = mutableListOf<Site>()
    private val admins = mutableListOf<Admin>()
    private val records = mutableListOf<Rec>()
    private val photos = mutableListOf<Photo>()
    private val logs = mutableListOf<Log>()
    private val dicts = mutableListOf<Dict>()
    private val sessions = mutableMapOf<String, Session>()
    private val settings = SETTINGS.associate { it.key to it.value }.toMutableMap()
    private val siteSettings = mutableMapOf<Int, MutableMap<String, String>>()

    init {
        sites += Site(nextId++, "主站", "main", "", true, 1, 0, "", "", now())
        admins += Admin(nextId++, ADMIN_USER, hash(ADMIN_PASSWORD), "系统管理员", "", ROLE_SYSTEM, "", 1, 0, "", now())
        DICT_SEED.forEachIndexed { i, (t, n) -> dicts += Dict(nextId++, t, n, n, "", i, 1, "") }
    }

    fun start(): StandInServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
        println("stand-in server: $baseUrl  account: $ADMIN_USER  password: $ADMIN_PASSWORD")
        return this
    }

    fun stop() = http.stop(0)

    /* ---------------- HTTP ---------------- */

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/download/")) return sendFile(ex, path.removePrefix("/download/"))
            if (path == "/web") return send(ex, 200, "text/html; charset=utf-8", "<html><body>stand-in server: web page</body></html>".toByteArray())
            if (!path.startsWith("/api/") || !path.endsWith(".php")) throw Fail(404, "未知的地址 $path")
            val file = path.removePrefix("/api/").removeSuffix(".php")
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val act = query["act"].orEmpty()
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            var upload: ByteArray? = null
            val params = LinkedHashMap<String, JsonElement>()
            query.forEach { (k, v) -> if (k != "act") params[k] = JsonPrimitive(v) }
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type).forEach { (k, v) -> if (k == "file") upload = v else params[k] = JsonPrimitive(String(v, Charsets.UTF_8)) }
            } else if (body.isNotEmpty()) {
                val el = runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) }.getOrNull() as? JsonObject
                    ?: throw Fail(400, "请求内容不是 JSON 对象")
                params.putAll(el)
            }
            val c = Call(ex, JsonObject(params), upload)
            if ("$file/$act" !in OPEN) auth(c)
            when (val out = route(file, act, c)) {
                is Raw -> send(ex, 200, out.type, out.bytes)
                is Paged -> reply(ex, 0, "操作成功", JsonArray(out.rows), out.count)
                else -> reply(ex, 0, "操作成功", out as JsonElement?)
            }
        } catch (e: Fail) {
            reply(ex, e.code, e.message ?: "操作失败")
        } catch (e: Exception) {
            reply(ex, 500, "服务器内部错误：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Multipart form fields by name; bytes are kept as they came (ISO-8859-1 maps each byte to one char). */
    private fun multipart(body: ByteArray, type: String): Map<String, ByteArray> {
        val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim('"')
        return String(body, Charsets.ISO_8859_1).split(boundary).drop(1).filter { !it.startsWith("--") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun reply(ex: HttpExchange, code: Int, msg: String, data: JsonElement? = null, count: Int? = null) {
        val body = buildJsonObject {
            put("code", code); put("msg", msg); put("data", data ?: JsonNull)
            if (count != null) put("count", count)
        }
        send(ex, 200, "application/json; charset=utf-8", body.toString().toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendFile(ex: HttpExchange, name: String) {
        ex.requestBody.readBytes()
        val bytes = files[name] ?: downloadDir?.let { File(it, name) }?.takeIf { it.isFile && '/' !in name && name != ".." }?.readBytes()
        if (bytes == null) return send(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())
        send(ex, 200, if (name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream", bytes)
    }

    private fun fail(msg: String, code: Int = 1): Nothing = throw Fail(code, msg)

    private fun auth(c: Call) {
        val token = c.ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        val s = sessions[token]?.takeIf { it.expires > System.currentTimeMillis() }
            ?: run { sessions.remove(token); fail("登录已失效，请重新登录", 401) }
        val a = admins.firstOrNull { it.id == s.adminId && it.status == 1 }
            ?: run { sessions.remove(token); fail("账号已停用或已删除，请重新登录", 401) }
        val site = sites.firstOrNull { it.id == s.siteId }
        if (site == null || site.status != 1 || expired(site)) { sessions.remove(token); fail("所在分站已停用或已到期，请重新登录", 401) }
        c.admin = a; c.site = site; c.token = token
    }

    private fun route(file: String, act: String, c: Call): Any? = when ("$file/$act") {
        "mobile/ping" -> ping()
        "mobile/login" -> login(c)
        "mobile/logout" -> { sessions.remove(c.token); log(c, "账号", "退出", "${who(c.a)} 退出登录"); null }
        "mobile/me" -> adminInfo(c.a, c.s)
        "mobile/sites" -> JsonArray(sites.filter { it.status == 1 && (isSys(c) || it.id == c.a.siteId) }.sortedWith(compareBy({ it.sortOrder }, { it.id })).map(::siteBrief))
        "mobile/switch_site" -> switchSite(c)
        "mobile/password" -> password(c)
        "mobile/modules" -> JsonArray(MODULES.map { m ->
            buildJsonObject {
                put("key", m.key); put("label", m.label); put("page", "${m.table}.php"); put("search_hint", m.searchHint)
                put("group", m.group); put("count_unit", m.countUnit)
            }
        })
        "mobile/schema" -> schema(MODULES.firstOrNull { it.key == c.str("module") } ?: fail("未知的名册 ${c.str("module")}", 404))
        "mobile/stats" -> stats(c)
        "mobile/app_version" -> appVersion(c)
        "mobile/photo_list" -> photoList(c)
        "mobile/photo_upload" -> photoUpload(c)
        "mobile/photo_delete" -> photoDelete(c)
        "mobile/photo_raw" -> Raw(photoOf(c).bytes, "image/jpeg")
        "mobile/photo_household" -> photoHousehold(c)
        "mobile/web_ticket" -> buildJsonObject { put("url", "http://${host(c)}/web?ticket=${UUID.randomUUID()}&to=${c.str("to")}") }
        "report/summary" -> reportSummary(c)
        "auth/profile" -> profile(c)
        "system/log_list" -> logList(c)
        "system/log_modules" -> logModules(c)
        "system/log_clear" -> logClear(c)
        "system/admin_list", "system/admin_save", "system/admin_toggle", "system/admin_reset", "system/admin_delete" -> admin(act, c)
        "system/dict_types" -> buildJsonObject {
            putJsonArray("list") {
                DICT_TYPES.forEach { (t, label) ->
                    addJsonObject {
                        put("dict_type", t); put("label", label); put("total", dicts.count { it.type == t })
                        put("enabled", dicts.count { it.type == t && it.status == 1 })
                    }
                }
            }
        }
        "system/dict_list", "system/dict_save", "system/dict_toggle", "system/dict_delete" -> dict(act, c)
        "system/settings_get" -> settingsGet(c)
        "system/settings_save" -> settingsSave(c)
        "sites/list", "sites/save", "sites/toggle", "sites/delete" -> siteAdmin(act, c)
        "villager/bank_list" -> { val m = mod("bank"); val all = c.str("all") == "1"
            page(c, filtered(m, c, all).filter { all || it.f["status"] == "正常" }.map { json(it) }) }
        "villager/bank_stats" -> bankStats(c)
        "villager/bank_save" -> bankSave(c, c.str("bank_type").trim(), c.str("bank_card").trim())
        "villager/bank_clear" -> bankSave(c, "", "")
        "villager/household_members" -> household(c, c.str("household_no")).map { json(it) }.let { Paged(it, it.size) }
        "retired/lookup_villager" -> lookupRetired(c)
        else -> moduleAct(file, act, c)
    }

    /* ---------------- helpers ---------------- */

    private fun now() = LocalDateTime.now().format(TIME)
    private fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun isSys(c: Call) = c.a.role == ROLE_SYSTEM
    private fun requireSys(c: Call) { if (!isSys(c)) fail("只有系统管理员可以操作", 403) }
    private fun who(a: Admin) = a.realname.ifBlank { a.username }
    private fun host(c: Call) = c.ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
    private fun mainSite() = sites.first { it.isMain }
    private fun mod(key: String) = MODULES.first { it.key == key }
    private fun num(v: Double, decimals: Int) =
        if (decimals <= 0) JsonPrimitive(Math.round(v)) else JsonPrimitive(Math.round(v * Math.pow(10.0, decimals.toDouble())) / Math.pow(10.0, decimals.toDouble()))

    private fun log(c: Call, module: String, action: String, detail: String) {
        logs += Log(nextId++, c.site?.id ?: 0, c.admin?.let(::who).orEmpty(), module, action, detail, c.ex.remoteAddress.address.hostAddress, LocalDateTime.now())
    }

    private fun expired(s: Site): Boolean =
        s.expireAt.isNotBlank() && runCatching { !LocalDateTime.parse(s.expireAt, EXPIRE).isAfter(LocalDateTime.now()) }.getOrDefault(true)

    /** A disabled site or one past its expiry time can't be entered. */
    private fun checkSite(s: Site) {
        if (s.status != 1) fail("「${s.name}」已停用", 403)
        if (expired(s)) fail("「${s.name}」已于 ${s.expireAt} 到期，需续费后才能使用", 403)
    }

    private fun setting(key: String, site: Site?): String {
        val def = SETTINGS.first { it.key == key }
        val perSite = SETTING_GROUPS.first { it.name == def.group }.site == 1
        return (if (perSite && site != null) siteSettings[site.id]?.get(key) else null) ?: settings.getValue(key)
    }

    private fun page(c: Call, rows: List<JsonElement>): Paged {
        val limit = c.int("limit").takeIf { it > 0 } ?: setting("page_size", c.site).toIntOrNull() ?: 20
        val page = c.int("page").coerceAtLeast(1)
        return Paged(rows.drop((page - 1) * limit).take(limit), rows.size)
    }

    private fun ageOf(f: Map<String, String>): Int? {
        val id = f["id_card"].orEmpty().trim()
        val birth = runCatching { LocalDate.parse(f["birth_date"].orEmpty().take(10)) }.getOrNull()
            ?: runCatching {
                when (id.length) {
                    18 -> LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
                    15 -> LocalDate.parse("19" + id.substring(6, 12), DateTimeFormatter.BASIC_ISO_DATE)
                    else -> null
                }
            }.getOrNull() ?: return null
        return Period.between(birth, LocalDate.now()).years
    }

    /** A record as the app reads it: its fields plus age_text, and for villagers household_head/household_id. */
    private fun rowOf(r: Rec): Map<String, String> {
        val row = LinkedHashMap(r.f)
        ageOf(r.f)?.let { row["age"] = "$it"; row["age_text"] = "${it}岁" }
        val no = r.f["household_no"].orEmpty()
        if (r.table == "villager" && no.isNotBlank()) {
            row["household_head"] = household(r.siteId, no).firstOrNull { it.f["relation"] == "户主" }?.f?.get("name").orEmpty()
            row["household_id"] = no
        }
        row["updated_at"] = r.updatedAt
        return row
    }

    private fun json(r: Rec, row: Map<String, String> = rowOf(r)) = buildJsonObject {
        put("id", r.id); put("site_id", r.siteId)
        row.forEach { (k, v) -> if (k != "age") put(k, v) }
    }

    private fun recs(m: Mod, site: Site) = records.filter { it.table == m.table && it.siteId == site.id && (m.crop.isBlank() || it.f["crop"] == m.crop) }

    private fun find(m: Mod, c: Call, id: Int) = recs(m, c.s).firstOrNull { it.id == id } ?: fail("记录不存在或已被删除", 404)

    private fun household(siteId: Int, no: String) = records.filter { it.table == "villager" && it.siteId == siteId && it.f["household_no"] == no }
        .sortedWith(compareBy({ it.f["relation"] != "户主" }, { it.id }))

    private fun household(c: Call, no: String) = if (no.isBlank()) fail("缺少户号") else household(c.s.id, no)

    private fun villagerByIdCard(c: Call, idCard: String) =
        if (idCard.isBlank()) fail("请填写身份证号") else recs(mod("villager"), c.s).firstOrNull { it.f["id_card"].equals(idCard.trim(), true) }

    /**
     * Rows of the module matching the request: keyword over every value, each filter of the schema
     * (a "status" filter falls back to its default unless showAll), the age range age_from/age_to,
     * and equality on any other sent parameter that names a field (the group view's drill-down).
     */
    private fun filtered(m: Mod, c: Call, showAll: Boolean): List<Rec> {
        val handled = mutableSetOf("page", "limit", "keyword", "show_all", "all", "crop")
        var rows = recs(m, c.s).map { it to rowOf(it) }
        for (flt in m.filters) {
            if (flt.type == "age") {
                handled += listOf("age_from", "age_to")
                val from = c.str("age_from").toIntOrNull()
                val to = c.str("age_to").toIntOrNull()
                if (from != null || to != null) rows = rows.filter { (_, row) ->
                    val age = row["age"]?.toIntOrNull() ?: return@filter false
                    (from == null || age >= from) && (to == null || age <= to)
                }
                continue
            }
            handled += flt.param
            val v = c.str(flt.param).ifBlank { if (showAll) "" else flt.default }
            if (v.isBlank() || v == "全部") continue
            rows = if (flt.param == "card") rows.filter { (_, row) -> row["bank_card"].isNullOrBlank() == (v == "todo") }
            else rows.filter { (_, row) -> row[flt.param] == v }
        }
        val fields = m.fields.map { it.field }.toSet() + m.groupBy + "household_no"
        for (k in c.p.keys) {
            val v = c.str(k)
            if (k !in handled && k in fields && v.isNotBlank()) rows = rows.filter { (_, row) -> row[k] == v }
        }
        val kw = c.str("keyword").trim()
        if (kw.isNotEmpty()) rows = rows.filter { (_, row) -> row.values.any { it.contains(kw, ignoreCase = true) } }
        return rows.map { it.first }.sortedByDescending { it.id }
    }

    /* ---------------- account and sites ---------------- */

    private fun ping() = buildJsonObject {
        put("server_version", "1.0-standin"); put("schema_version", 1); put("site_name", mainSite().name)
        put("org_name", setting("org_name", null)); put("server_time", now()); put("multi_site", sites.size > 1)
        put("min_app_version", setting("min_app_version", null)); put("force_upgrade", setting("app_force_update", null) == "1")
    }

    private fun login(c: Call): JsonObject {
        val a = admins.firstOrNull { it.username == c.str("username").trim() }
        if (a == null || a.pwHash != hash(c.str("password"))) fail("账号或密码不正确")
        if (a.status != 1) fail("该账号已停用，请联系系统管理员", 403)
        val want = c.int("site_id").takeIf { it > 0 } ?: a.siteId.takeIf { it > 0 } ?: mainSite().id
        if (a.role != ROLE_SYSTEM && want != a.siteId) fail("该账号不属于这个分站", 403)
        val site = sites.firstOrNull { it.id == want } ?: fail("分站不存在", 404)
        checkSite(site)
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = Session(a.id, site.id, System.currentTimeMillis() + TOKEN_SECONDS * 1000)
        a.lastLoginAt = now(); a.loginCount++
        c.admin = a; c.site = site
        log(c, "账号", "登录", "${who(a)} 登录（设备 ${c.str("device_name")}，App ${c.str("app_version")}）")
        return buildJsonObject {
            put("token", token); put("expires_in", TOKEN_SECONDS); put("admin", adminInfo(a, site))
            put("site_id", site.id); put("site", siteBrief(site))
        }
    }

    private fun adminInfo(a: Admin, site: Site) = buildJsonObject {
        put("id", a.id); put("username", a.username); put("realname", a.realname); put("duty", a.duty); put("role", a.role)
        put("phone", a.phone); put("last_login_at", a.lastLoginAt); put("login_count", a.loginCount)
        put("site_id", site.id); put("site_name", site.name); put("can_delete", a.role == ROLE_SYSTEM)
    }

    private fun siteBrief(s: Site) = buildJsonObject {
        put("id", s.id); put("name", s.name); put("code", s.code); put("is_main", if (s.isMain) 1 else 0)
        put("expired", if (expired(s)) 1 else 0); put("expire_at", s.expireAt)
    }

    private fun switchSite(c: Call): JsonObject {
        val site = sites.firstOrNull { it.id == c.int("site_id") } ?: fail("分站不存在", 404)
        if (!isSys(c) && site.id != c.a.siteId) fail("该账号不属于这个分站", 403)
        checkSite(site)
        sessions.getValue(c.token).siteId = site.id
        c.site = site
        log(c, "账号", "切换分站", "${who(c.a)} 切换到「${site.name}」")
        return buildJsonObject { put("site", siteBrief(site)) }
    }

    private fun password(c: Call): JsonElement? {
        val pw = c.str("password")
        if (pw != c.str("password2")) fail("两次输入的密码不一致")
        if (pw.length < 6) fail("密码至少 6 位")
        c.a.pwHash = hash(pw)
        log(c, "账号", "修改密码", "${who(c.a)} 修改了登录密码")
        return null
    }

    private fun profile(c: Call): JsonElement? {
        if (c.str("realname").isBlank()) fail("姓名不能为空")
        c.a.realname = c.str("realname").trim(); c.a.duty = c.str("duty").trim(); c.a.phone = c.str("phone").trim()
        log(c, "账号", "修改资料", "${who(c.a)} 修改了个人资料")
        return null
    }

    private fun admin(act: String, c: Call): Any? {
        val sys = isSys(c)
        val sup = c.a.role == "超级管理员"
        // a 系统管理员 manages every account, a 超级管理员 its own site's but no 系统管理员, any other role itself alone
        fun manages(a: Admin) = sys || if (sup) a.siteId == c.a.siteId && a.role != ROLE_SYSTEM else a.id == c.a.id
        if (act == "admin_list") {
            val kw = c.str("keyword").trim()
            return page(c, admins.filter { a ->
                manages(a) && (kw.isEmpty() || listOf(a.username, a.realname, a.phone).any { it.contains(kw, true) }) &&
                    (c.str("role").isBlank() || a.role == c.str("role")) && (c.str("status").isBlank() || "${a.status}" == c.str("status"))
            }.map { a ->
                buildJsonObject {
                    put("id", a.id); put("username", a.username); put("realname", a.realname); put("duty", a.duty); put("role", a.role)
                    put("phone", a.phone); put("status", a.status); put("site_id", a.siteId)
                    put("site_name", sites.firstOrNull { it.id == a.siteId }?.name.orEmpty()); put("last_login_at", a.lastLoginAt)
                    put("login_count", a.loginCount); put("remark", a.remark); put("created_at", a.createdAt)
                    put("is_self", if (a.id == c.a.id) 1 else 0); put("can_manage", 1); put("can_remove", if (a.id == c.a.id) 0 else 1)
                }
            })
        }
        val id = c.int("id")
        val target = if (act == "admin_save" && id <= 0) null else admins.firstOrNull { it.id == id } ?: fail("账号不存在", 404)
        if (target != null && !manages(target)) fail("无权管理这个账号", 403)
        when (act) {
            "admin_save" -> {
                if (target == null && !sys && !sup) fail("只有系统管理员或超级管理员可以新增账号", 403)
                // a non-system administrator editing itself keeps its account, role, site and status
                val own = !sys && target?.id == c.a.id
                val username = if (own) target!!.username else c.str("username").trim()
                val role = if (own) target!!.role else c.str("role").ifBlank { target?.role.orEmpty() }
                val pw = c.str("password")
                if (username.isBlank() || c.str("realname").isBlank()) fail("账号与姓名必填")
                if (admins.any { it.username == username && it.id != target?.id }) fail("账号「$username」已存在")
                if (role !in ROLES) fail("未知的角色「$role」")
                if (!sys && role == ROLE_SYSTEM) fail("只有系统管理员可以设置系统管理员角色", 403)
                if ((target == null || pw.isNotEmpty()) && pw.length < 6) fail("密码至少 6 位")
                val siteId = if (own) target!!.siteId else if (role == ROLE_SYSTEM) 0 else c.int("site_id").takeIf { sys || it > 0 } ?: c.a.siteId
                if (role != ROLE_SYSTEM && sites.none { it.id == siteId }) fail("村级账号必须指定归属村")
                if (!sys && siteId != c.a.siteId) fail("不能管理其他分站的账号", 403)
                val status = if (own) target!!.status else if (c.p.containsKey("status")) c.int("status") else target?.status ?: 1
                if (target?.id == c.a.id && (status != 1 || role != c.a.role)) fail("不能停用自己或去掉自己的系统管理员角色")
                val a = target ?: Admin(nextId++, username, "", "", "", role, "", 1, 0, "", now()).also { admins += it }
                a.username = username; a.realname = c.str("realname").trim(); a.duty = c.str("duty").trim(); a.phone = c.str("phone").trim()
                a.remark = c.str("remark").trim(); a.role = role; a.siteId = siteId; a.status = status
                if (pw.isNotEmpty()) a.pwHash = hash(pw)
                if (a.status != 1) sessions.values.removeIf { it.adminId == a.id }
                log(c, "系统管理", if (target == null) "新增账号" else "修改账号", "账号 ${a.username}（${a.realname}，$role）")
                return buildJsonObject { put("id", a.id) }
            }
            "admin_toggle" -> {
                if (target!!.id == c.a.id) fail("不能停用自己的账号")
                target.status = if (target.status == 1) 0 else 1
                if (target.status != 1) sessions.values.removeIf { it.adminId == target.id }
                log(c, "系统管理", if (target.status == 1) "启用账号" else "停用账号", "账号 ${target.username}")
            }
            "admin_reset" -> {
                if (c.str("password").length < 6) fail("密码至少 6 位")
                target!!.pwHash = hash(c.str("password"))
                log(c, "系统管理", "重置密码", "账号 ${target.username}")
            }
            "admin_delete" -> {
                if (target!!.id == c.a.id) fail("不能删除自己的账号")
                admins.remove(target); sessions.values.removeIf { it.adminId == target.id }
                log(c, "系统管理", "删除账号", "账号 ${target.username}（${target.realname}）")
            }
        }
        return null
    }

    private fun siteAdmin(act: String, c: Call): Any? {
        requireSys(c)
        if (act == "list") return sites.sortedWith(compareBy({ it.sortOrder }, { it.id })).map { s ->
            buildJsonObject {
                put("id", s.id); put("name", s.name); put("code", s.code); put("domain", s.domain); put("is_main", if (s.isMain) 1 else 0)
                put("status", s.status); put("sort_order", s.sortOrder); put("expire_at", s.expireAt); put("expired", if (expired(s)) 1 else 0)
                put("remark", s.remark); put("created_at", s.createdAt)
            }
        }.let { Paged(it, it.size) }
        val id = c.int("id")
        val target = if (act == "save" && id <= 0) null else sites.firstOrNull { it.id == id } ?: fail("分站不存在", 404)
        when (act) {
            "save" -> {
                val name = c.str("name").trim()
                val code = c.str("code").trim()
                if (name.isBlank() || code.isBlank()) fail("分站名称和识别码必填")
                if (sites.any { it.code == code && it.id != target?.id }) fail("识别码「$code」已被使用")
                val raw = c.str("expire_at").trim()
                val expireAt = if (raw.isBlank()) "" else listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd H:mm")
                    .firstNotNullOfOrNull { f -> runCatching { LocalDateTime.parse(raw, DateTimeFormatter.ofPattern(f)).format(EXPIRE) }.getOrNull() }
                    ?: runCatching { LocalDate.parse(raw).atTime(23, 59).format(EXPIRE) }.getOrNull() ?: fail("到期时间格式应为 2026-07-31 18:00")
                val status = if (c.p.containsKey("status")) c.int("status") else 1
                if (target?.isMain == true && status != 1) fail("主站不能停用")
                val s = target ?: Site(nextId++, name, code, "", false, 1, 0, "", "", now()).also { sites += it }
                s.name = name; s.code = code; s.domain = c.str("domain").trim(); s.remark = c.str("remark").trim()
                s.status = status; s.sortOrder = c.int("sort_order"); s.expireAt = expireAt
                log(c, "分站管理", if (target == null) "新增分站" else "修改分站", "分站「$name」（$code）到期：${expireAt.ifBlank { "长期有效" }}")
                return buildJsonObject { put("id", s.id) }
            }
            "toggle" -> {
                if (target!!.isMain) fail("主站不能停用")
                target.status = if (target.status == 1) 0 else 1
                log(c, "分站管理", if (target.status == 1) "启用分站" else "停用分站", "分站「${target.name}」")
            }
            "delete" -> {
                if (target!!.isMain) fail("主站不能删除")
                admins.count { it.siteId == target.id }.let { if (it > 0) fail("还有 $it 个账号归属该分站，请先移走或删除") }
                if (records.any { it.siteId == target.id }) fail("该分站还有名册数据，不能删除")
                sites.remove(target)
                log(c, "分站管理", "删除分站", "分站「${target.name}」")
            }
        }
        return null
    }

    /* ---------------- rosters ---------------- */

    private fun schema(m: Mod) = buildJsonObject {
        put("key", m.key); put("label", m.label); put("page", "${m.table}.php"); put("search_hint", m.searchHint)
        put("count_unit", m.countUnit); put("summary_act", if (m.summary.isEmpty()) "" else "summary")
        putJsonArray("lines") { m.lines.forEach { l -> add(JsonArray(l.map { JsonPrimitive(it) })) } }
        putJsonArray("badges") { m.badges.forEach { add(it) } }
        putJsonArray("fields") {
            m.fields.forEach { f ->
                addJsonObject {
                    put("field", f.field); put("title", f.title); put("type", f.type); put("required", f.required)
                    put("readonly", f.readonly); put("hint", f.hint); put("keyboard", f.keyboard); put("multiline", f.multiline)
                    put("options", options(f.options.map { it to it }, f.dict))
                }
            }
        }
        putJsonArray("summary") { m.summary.forEach { s -> addJsonObject { put("key", s.key); put("label", s.label); put("unit", s.unit); put("decimals", s.decimals) } } }
        putJsonArray("measures") { m.measures.forEach { s -> addJsonObject { put("field", s.field); put("label", s.label); put("unit", s.unit); put("decimals", s.decimals) } } }
        put("group_by", m.groupBy); put("group_unit", m.groupUnit); put("name_suffix", m.nameSuffix)
        putJsonArray("filters") {
            m.filters.forEach { f ->
                addJsonObject {
                    put("key", f.key); put("label", f.label); put("type", f.type); put("default", f.default)
                    if (f.type == "age") { put("param_from", "age_from"); put("param_to", "age_to") } else put("param", f.param)
                    put("options", options(f.options, f.dict))
                }
            }
        }
        putJsonArray("groups") {
            m.groups.forEach { (name, keys) -> addJsonObject { put("name", name); putJsonArray("fields") { keys.forEach { k -> addJsonObject { put("key", k) } } } } }
        }
        putJsonObject("line_labels") { LINE_LABELS.forEach { (k, v) -> put(k, v) } }
    }

    private fun options(fixed: List<Pair<String, String>>, dict: String) = buildJsonArray {
        val list = if (dict.isBlank()) fixed else dicts.filter { it.type == dict && it.status == 1 }.sortedBy { it.sort }.map { it.name to it.name }
        list.forEach { (v, t) -> addJsonObject { put("value", v); put("text", t) } }
    }

    private fun moduleAct(file: String, act: String, c: Call): Any? {
        val m = MODULES.firstOrNull { it.table == file && it.key != "bank" && it.crop == c.str("crop").trim() }
            ?: fail(if (file == "insurance") "缺少或不认识的 crop 参数" else "未知的接口 $file.php?act=$act", 404)
        return when (act) {
            "list" -> page(c, filtered(m, c, c.str("show_all") == "1").map { json(it) })
            "group_list" -> groupList(m, c)
            "summary" -> filtered(m, c, c.str("show_all") == "1").map(::rowOf).let { rows ->
                buildJsonObject { m.summary.forEach { s -> put(s.key, num(s.calc(rows), s.decimals)) } }
            }
            "get" -> json(find(m, c, c.int("id")))
            "save" -> save(m, c)
            "delete" -> find(m, c, c.int("id")).let { r ->
                records.remove(r)
                log(c, m.label, "删除", "${m.label}：${r.f["name"].orEmpty()}（编号 ${r.id}）"); null
            }
            "fetch_villager" -> json(villagerByIdCard(c, c.str("id_card")) ?: fail("户籍名册中没有这个身份证号，可继续手工填写", 404))
            else -> fail("未知的接口 $file.php?act=$act", 404)
        }
    }

    /** One row per value of the schema's group_by: the household head (or first record), measures summed, plots = records in the group. */
    private fun groupList(m: Mod, c: Call): Paged {
        if (m.groupBy.isBlank()) fail("「${m.label}」没有分组视图")
        val groups = filtered(m, c, c.str("show_all") == "1").groupBy { it.f[m.groupBy].orEmpty() }.filterKeys { it.isNotBlank() }
        return page(c, groups.toSortedMap().map { (key, list) ->
            val head = list.firstOrNull { it.f["relation"] == "户主" } ?: list.minBy { it.id }
            val row = rowOf(head)
            buildJsonObject {
                put("id", head.id)
                row.forEach { (k, v) -> if (k != "age") put(k, v) }
                m.measures.forEach { ms -> put(ms.field, num(list.sumOf { it.f[ms.field]?.toDoubleOrNull() ?: 0.0 }, ms.decimals).content) }
                put(m.groupBy, key); put("plots", list.size)
                if (m.nameSuffix == "name_extra_group") put("name_extra_group", row["village_group"].orEmpty())
            }
        })
    }

    private fun save(m: Mod, c: Call): JsonObject {
        val id = c.int("id")
        val old = if (id > 0) find(m, c, id) else null
        val values = m.fields.associate { f -> f.field to (if (c.p.containsKey(f.field)) c.str(f.field).trim() else old?.f?.get(f.field).orEmpty()) }.toMutableMap()
        m.fields.firstOrNull { it.required && values[it.field].isNullOrBlank() }?.let { fail("请填写「${it.title}」") }
        m.fields.firstOrNull { it.type == "number" && values[it.field]!!.isNotBlank() && values[it.field]!!.toDoubleOrNull() == null }
            ?.let { fail("「${it.title}」应填数字") }
        m.fields.firstOrNull { it.field == "status" }?.let { if (values["status"].isNullOrBlank()) values["status"] = it.options.first() }
        val idCard = values["id_card"].orEmpty()
        if (m.uniqueIdCard && idCard.isNotBlank() && recs(m, c.s).any { it.id != id && it.f["id_card"].equals(idCard, true) })
            fail("该身份证号已在「${m.label}」中登记")
        if (m.crop.isNotBlank()) values["crop"] = m.crop
        val rec = old?.also { it.f.putAll(values); it.updatedAt = now() }
            ?: Rec(nextId++, m.table, c.s.id, values, now(), now()).also { records += it }
        log(c, m.label, if (old == null) "新增" else "修改", "${m.label}：${values["name"].orEmpty()}（编号 ${rec.id}）")
        return buildJsonObject { put("id", rec.id) }
    }

    private fun lookupRetired(c: Call): JsonObject {
        val idCard = c.str("id_card").trim()
        val v = villagerByIdCard(c, idCard)
        val exists = recs(mod("retired"), c.s).any { it.f["id_card"].equals(idCard, true) }
        val record = v?.let { json(it) } ?: JsonObject(emptyMap())
        return buildJsonObject {
            put("record", if (!exists) record else JsonObject(record + ("msg" to JsonPrimitive("该身份证号已在退役军人名册中，不能重复登记"))))
            put("matched", v != null); put("exists", exists)
        }
    }

    private fun bankStats(c: Call): JsonObject {
        val status = c.str("status").ifBlank { "正常" }
        val rows = recs(mod("villager"), c.s).filter { status == "全部" || it.f["status"] == status }
        val done = rows.filter { !it.f["bank_card"].isNullOrBlank() }
        return buildJsonObject {
            put("total", rows.size); put("done", done.size); put("todo", rows.size - done.size)
            put("rate", if (rows.isEmpty()) 0.0 else Math.round(done.size * 1000.0 / rows.size) / 10.0)
            putJsonArray("by_bank") {
                done.groupingBy { it.f["bank_type"].orEmpty().ifBlank { "未填银行" } }.eachCount().entries.sortedByDescending { it.value }
                    .forEach { (label, n) -> addJsonObject { put("label", label); put("total", n) } }
            }
        }
    }

    private fun bankSave(c: Call, type: String, card: String): JsonElement? {
        val r = find(mod("villager"), c, c.int("id"))
        if (card.isNotBlank() && type.isBlank()) fail("请选择开户银行")
        r.f["bank_type"] = type; r.f["bank_card"] = card; r.updatedAt = now()
        log(c, "社保卡号", if (card.isBlank()) "清除" else "登记", "${r.f["name"].orEmpty()}：${type.ifBlank { "—" }} ${card.ifBlank { "（已清除）" }}")
        return null
    }

    /* ---------------- photos ---------------- */

    private fun photoJson(p: Photo) = buildJsonObject {
        val r = records.firstOrNull { it.id == p.recordId && it.table == p.table }
        put("id", p.id); put("note", p.note); put("admin_name", p.adminName); put("created_at", p.createdAt)
        put("person", r?.f?.get("name").orEmpty()); put("id_card", r?.f?.get("id_card").orEmpty())
        put("household_no", r?.f?.get("household_no").orEmpty())
        put("origin_label", MODULES.firstOrNull { it.key == p.module }?.label ?: p.module)
        put("record_missing", if (r == null) 1 else 0); put("source_module", p.module); put("source_id", p.recordId)
    }

    private fun photoOf(c: Call) = photos.firstOrNull { it.id == c.int("id") && it.siteId == c.s.id } ?: fail("照片不存在或已被删除", 404)

    private fun photoList(c: Call): JsonArray {
        val m = MODULES.firstOrNull { it.key == c.str("module") } ?: fail("未知的名册 ${c.str("module")}", 404)
        return JsonArray(photos.filter { it.siteId == c.s.id && it.table == m.table && it.recordId == c.int("record_id") }.map(::photoJson))
    }

    private fun photoUpload(c: Call): JsonObject {
        val m = MODULES.firstOrNull { it.key == c.str("module") } ?: fail("未知的名册 ${c.str("module")}", 404)
        val bytes = c.file?.takeIf { it.isNotEmpty() } ?: fail("没有收到照片文件")
        val r = records.firstOrNull { it.id == c.int("record_id") && it.table == m.table && it.siteId == c.s.id } ?: fail("记录不存在或已被删除", 404)
        val p = Photo(nextId++, c.s.id, m.key, m.table, r.id, c.str("note"), bytes, who(c.a), now())
        photos += p
        log(c, m.label, "上传照片", "${r.f["name"].orEmpty()}：${p.note.ifBlank { "照片" }}（${bytes.size} 字节）")
        return buildJsonObject { put("id", p.id) }
    }

    private fun photoDelete(c: Call): JsonElement? {
        val p = photoOf(c)
        photos.remove(p)
        log(c, MODULES.firstOrNull { it.key == p.module }?.label ?: p.module, "删除照片", "照片编号 ${p.id}")
        return null
    }

    /** A household's people, each with the photos of their villager record and of records in other rosters with the same id_card. */
    private fun photoHousehold(c: Call): JsonObject {
        val no = c.str("household_no")
        val people = household(c, no)
        val sitePhotos = photos.filter { it.siteId == c.s.id }.map { p -> p to records.firstOrNull { it.id == p.recordId && it.table == p.table } }
        val lists = people.map { v ->
            v to sitePhotos.filter { (p, r) ->
                (p.table == "villager" && p.recordId == v.id) ||
                    (p.table != "villager" && !v.f["id_card"].isNullOrBlank() && r?.f?.get("id_card").equals(v.f["id_card"], true))
            }.map { it.first }
        }
        return buildJsonObject {
            put("household_no", no); put("members", people.size); put("photos", lists.sumOf { it.second.size })
            putJsonArray("people") {
                lists.forEach { (v, ps) ->
                    addJsonObject {
                        put("id", v.id); put("name", v.f["name"].orEmpty()); put("id_card", v.f["id_card"].orEmpty())
                        put("relation", v.f["relation"].orEmpty()); put("status", v.f["status"].orEmpty()); put("count", ps.size)
                        put("photos", JsonArray(ps.map(::photoJson)))
                    }
                }
            }
        }
    }

    /* ---------------- logs ---------------- */

    private fun visibleLogs(c: Call): List<Log> {
        val site = if (isSys(c)) c.str("site_id").toIntOrNull() ?: c.s.id else c.s.id
        return logs.filter { it.siteId == site }
    }

    private fun logList(c: Call): Paged {
        val kw = c.str("keyword").trim()
        return page(c, visibleLogs(c).filter { l ->
            (kw.isEmpty() || listOf(l.detail, l.adminName, l.module, l.action).any { it.contains(kw, true) }) &&
                (c.str("module").isBlank() || l.module == c.str("module")) && (c.str("action_type").isBlank() || l.action == c.str("action_type")) &&
                (c.str("date_start").isBlank() || l.at.toLocalDate().toString() >= c.str("date_start")) &&
                (c.str("date_end").isBlank() || l.at.toLocalDate().toString() <= c.str("date_end"))
        }.sortedByDescending { it.id }.map { l ->
            buildJsonObject {
                put("id", l.id); put("admin_name", l.adminName); put("module", l.module); put("action", l.action)
                put("detail", l.detail); put("ip", l.ip); put("created_at", l.at.format(TIME))
            }
        })
    }

    private fun logModules(c: Call): JsonObject {
        val list = visibleLogs(c)
        fun counts(key: String, by: (Log) -> String) = buildJsonArray {
            list.groupingBy(by).eachCount().entries.sortedByDescending { it.value }.forEach { (k, n) -> addJsonObject { put(key, k); put("total", n) } }
        }
        return buildJsonObject {
            put("modules", counts("module") { it.module }); put("actions", counts("action") { it.action })
            put("total", list.size); put("today", list.count { it.at.toLocalDate() == LocalDate.now() })
        }
    }

    private fun logClear(c: Call): JsonElement? {
        val days = c.int("keep_days")
        val cut = LocalDate.now().minusDays(days.toLong()).atStartOfDay()
        val gone = visibleLogs(c).filter { days <= 0 || it.at.isBefore(cut) }.toSet()
        logs.removeAll(gone)
        log(c, "系统管理", "清理日志", "清理了 ${gone.size} 条日志" + if (days > 0) "（保留最近 $days 天）" else "")
        return null
    }

    /* ---------------- dictionaries and settings ---------------- */

    private fun dict(act: String, c: Call): Any? {
        if (act == "dict_list") {
            val kw = c.str("keyword").trim()
            return page(c, dicts.filter { d ->
                (c.str("type").isBlank() || d.type == c.str("type")) && (c.str("status").isBlank() || "${d.status}" == c.str("status")) &&
                    (kw.isEmpty() || listOf(d.name, d.code, d.value, d.remark).any { it.contains(kw, true) })
            }.sortedWith(compareBy({ it.type }, { it.sort }, { it.id })).map { d ->
                buildJsonObject {
                    put("id", d.id); put("dict_type", d.type); put("dict_code", d.code); put("dict_name", d.name); put("dict_value", d.value)
                    put("sort_order", d.sort); put("status", d.status); put("remark", d.remark); put("type_label", DICT_TYPES[d.type].orEmpty())
                }
            })
        }
        requireSys(c)
        val id = c.int("id")
        val target = if (act == "dict_save" && id <= 0) null else dicts.firstOrNull { it.id == id } ?: fail("字典项不存在", 404)
        when (act) {
            "dict_save" -> {
                val type = c.str("dict_type").ifBlank { target?.type.orEmpty() }
                val name = c.str("dict_name").trim()
                if (type !in DICT_TYPES) fail("未知的字典类型「$type」")
                if (name.isBlank()) fail("请填写字典名称")
                val d = target ?: Dict(nextId++, type, "", "", "", 0, 1, "").also { dicts += it }
                d.type = type; d.name = name; d.code = c.str("dict_code").trim().ifBlank { name }; d.value = c.str("dict_value").trim()
                d.sort = c.int("sort_order"); d.remark = c.str("remark").trim()
                if (c.p.containsKey("status")) d.status = c.int("status")
                log(c, "系统管理", if (target == null) "新增字典" else "修改字典", "${DICT_TYPES[type]}：$name")
                return buildJsonObject { put("id", d.id) }
            }
            "dict_toggle" -> { target!!.status = if (target.status == 1) 0 else 1; log(c, "系统管理", "切换字典", "${target.name} → ${target.status}") }
            "dict_delete" -> { dicts.remove(target!!); log(c, "系统管理", "删除字典", "${DICT_TYPES[target.type]}：${target.name}") }
        }
        return null
    }

    private fun settingsGet(c: Call) = buildJsonObject {
        putJsonArray("groups") {
            SETTING_GROUPS.forEach { g ->
                addJsonObject {
                    put("name", g.name); put("title", g.title); put("desc", g.desc); put("site", g.site)
                    putJsonArray("items") {
                        SETTINGS.filter { it.group == g.name }.forEach { d ->
                            addJsonObject {
                                put("key", d.key); put("label", d.label); put("type", d.type); put("value", setting(d.key, c.s))
                                put("min", d.min); put("max", d.max); put("admin", d.admin); put("placeholder", d.placeholder); put("hint", d.hint)
                                put("options", d.options?.let { o -> buildJsonArray { o.forEach { (v, l) -> addJsonObject { put("value", v); put("label", l) } } } } ?: JsonNull)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun settingsSave(c: Call): JsonElement? {
        val values = c.p["values"] as? JsonObject ?: fail("values 应为 JSON 对象")
        val changed = mutableListOf<String>()
        for ((k, el) in values) {
            val d = SETTINGS.firstOrNull { it.key == k } ?: continue
            val v = (el as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            if (v == setting(k, c.s)) continue
            if (d.admin == 1 && !isSys(c)) fail("「${d.label}」只有系统管理员可以修改", 403)
            if (d.type == "number" && v.isNotBlank()) {
                val n = v.toIntOrNull() ?: fail("「${d.label}」应填整数")
                if ((d.min != null && n < d.min) || (d.max != null && n > d.max)) fail("「${d.label}」应在 ${d.min} 到 ${d.max} 之间")
            }
            if (SETTING_GROUPS.first { it.name == d.group }.site == 1) siteSettings.getOrPut(c.s.id) { mutableMapOf() }[k] = v else settings[k] = v
            changed += d.label
        }
        if (changed.isNotEmpty()) log(c, "系统设置", "修改参数", changed.joinToString("、"))
        return null
    }

    private fun appVersion(c: Call) = buildJsonObject {
        val name = setting("app_version_name", null).trim()
        val parts = Regex("""(\d+)(?:\.(\d+))?(?:\.(\d+))?""").find(name)?.groupValues?.drop(1)?.map { it.toIntOrNull() ?: 0 }
        val code = setting("app_version_code", null).trim().toIntOrNull() ?: parts?.let { it[0] * 10000 + it[1] * 100 + it[2] } ?: 0
        val url = setting("app_download_url", null).trim()
        put("enabled", setting("app_update_enabled", null) == "1"); put("version_name", name); put("version_code", code)
        put("download_url", if (url.startsWith("/")) "http://${host(c)}$url" else url)
        put("note", setting("app_update_note", null)); put("force", setting("app_force_update", null) == "1")
        put("site_name", setting("org_name", null))
    }

    /* ---------------- statistics ---------------- */

    /** Rows of a module counted on the home page and in reports: those its status filter shows by default. */
    private fun current(key: String, c: Call): List<Map<String, String>> {
        val m = mod(key)
        val status = m.filters.firstOrNull { it.type == "status" }
        return recs(m, c.s).map(::rowOf).filter { status == null || it[status.param] == status.default }
    }

    private fun stats(c: Call) = buildJsonObject {
        MODULES.filter { it.key != "bank" }.forEach { put(it.key, current(it.key, c).size) }
    }

    private fun reportSummary(c: Call): JsonObject {
        val people = current("villager", c)
        fun ages(p: (Int) -> Boolean) = people.count { it["age"]?.toIntOrNull()?.let(p) == true }.toDouble()
        fun area(key: String) = current(key, c).sumOf { it["area"]?.toDoubleOrNull() ?: 0.0 }
        val done = people.count { !it["bank_card"].isNullOrBlank() }
        val groups = listOf(
            "人口概况" to listOf(Triple("户籍人口", people.size.toDouble(), "人"),
                Triple("户数", people.mapNotNull { it["household_no"]?.takeIf(String::isNotBlank) }.toSet().size.toDouble(), "户"),
                Triple("男", people.count { it["gender"] == "男" }.toDouble(), "人"), Triple("女", people.count { it["gender"] == "女" }.toDouble(), "人"),
                Triple("60岁以上", ages { it >= 60 }, "人"), Triple("18岁以下", ages { it < 18 }, "人")),
            "各类名册" to listOf("party", "retired", "disabled", "welfare").map { Triple(mod(it).label, current(it, c).size.toDouble(), mod(it).countUnit) },
            "社保卡" to listOf(Triple("已登记", done.toDouble(), "人"), Triple("未登记", (people.size - done).toDouble(), "人"),
                Triple("登记率", if (people.isEmpty()) 0.0 else done * 100.0 / people.size, "%")),
            "农业与土地" to listOf(Triple("小麦投保面积", area("insurance_wheat"), "亩"), Triple("玉米投保面积", area("insurance_corn"), "亩"),
                Triple("确权地块", current("land", c).size.toDouble(), "块"), Triple("确权面积", area("land"), "亩")),
        )
        return buildJsonObject {
            putJsonArray("groups") {
                groups.forEach { (title, items) ->
                    addJsonObject {
                        put("title", title)
                        putJsonArray("items") {
                            items.forEach { (label, v, unit) ->
                                val decimals = if (unit == "亩" || unit == "%") (if (unit == "%") 1 else 2) else 0
                                addJsonObject { put("label", label); put("value", num(v, decimals)); put("unit", unit); put("decimals", decimals) }
                            }
                        }
                    }
                }
            }
            put("site_name", c.s.name); put("org_name", setting("org_name", null)); put("today", LocalDate.now().toString())
        }
    }
}

/** Runs the stand-in server: first argument the port (0 = any free port), second an optional folder served under /download/. */
fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(0)?.toIntOrNull() ?: 0)
    args.getOrNull(1)?.let { server.downloadDir = File(it) }
    server.start()
    println("base URL: ${server.baseUrl}")
    println("account: ${StandInServer.ADMIN_USER}  password: ${StandInServer.ADMIN_PASSWORD}")
}
