/*
 * Turns screen-level requests into calls on api and wraps every reply in an Outcome. Each method
 * picks an endpoint path with an act query, builds a parameter map and maps the ApiResult: Err
 * becomes Fail with its message and code, and Ok is decoded with the lenient json instance. Roster
 * modules are routed through API_FILE to their own PHP file, falling back to ROOT, and
 * EXTRA_PARAMS adds fixed parameters when two modules share one file. Photo bytes go into a cache
 * of at most 30 entries that photoBytes fills and photoDelete trims.
 */
package com.drabevio.app.data

import android.content.Context
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Filter name to value; summary, list and groupList drop blank values before sending, so an empty
 * text box adds no parameter.
 */
private typealias Filters = Map<String, String>

/**
 * Every request goes through api; context is read only to build the device id sent by login.
 */
class Repo(
    private val api: Api,
    private val store: Store,
    private val context: Context
) {
    // Lenient decoding: extra server keys are ignored, and coerceInputValues turns a JSON null or
    // an unknown enum value into the property default where the property is not nullable. With
    // explicitNulls off, an absent nullable field decodes as null.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; coerceInputValues = true }

    /* ---------------- 模块 → 端点表 ---------------- */
    private fun endpoint(module: String, act: String): String {
        // Unknown modules fall back to ROOT, e.g. endpoint("land", "list") gives
        // "api/land.php?act=list" while endpoint("foo", "list") gives "api/mobile.php?act=list".
        val file = API_FILE[module] ?: ROOT
        return "$file?act=$act"
    }

    /** 模块附加参数，例如小麦保险 = crop:小麦 */
    private fun extra(module: String): Map<String, Any> = EXTRA_PARAMS[module] ?: emptyMap()

    /* ---------------- 反序列化便捷 ---------------- */
    private inline fun <reified T> decode(el: JsonElement?): T? =
        if (el == null || el is JsonNull) null
        else runCatching { json.decodeFromJsonElement<T>(el) }.getOrNull()

    // Any non-object, including JSON null or a missing value, becomes null, so callers can chain
    // ?.get safely.
    private fun JsonElement?.asObj(): JsonObject? = this as? JsonObject
    // A non-array gives an empty list and non-object elements are skipped, e.g. [{"a":1}, 3, null]
    // yields one object.
    private fun JsonElement?.asObjArr(): List<JsonObject> =
        (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    /* ================ 系统基础 ================ */
    suspend fun ping(): Outcome<ServerInfo> =
        api.call("api/mobile.php?act=ping", auth = false).toOutcome("服务器信息")

    // Sent without auth, together with the device id, device name and APP_VERSION; siteId 0 is
    // sent as is when the caller picks no site.
    suspend fun login(username: String, password: String, siteId: Int = 0): Outcome<LoginResult> =
        api.call("api/mobile.php?act=login", mapOf(
            "username" to username, "password" to password,
            "site_id" to siteId, "device_id" to deviceId(context),
            "device_name" to deviceName(), "app_version" to APP_VERSION
        ), auth = false).toOutcome("登录")

    // Success carries no server data: any Ok reply is reported as true through toBoolOutcome.
    suspend fun logout(): Outcome<Boolean> = api.call("api/mobile.php?act=logout").toBoolOutcome()

    suspend fun me(): Outcome<AdminInfo> = api.call("api/mobile.php?act=me").toOutcome("账号信息")

    suspend fun sites(): Outcome<List<SiteBrief>> = api.call("api/mobile.php?act=sites").toOutcome("分站清单")

    suspend fun switchSite(siteId: Int): Outcome<Boolean> =
        api.call("api/mobile.php?act=switch_site", mapOf("site_id" to siteId)).toBoolOutcome()

    suspend fun changePassword(password: String, confirm: String): Outcome<Boolean> =
        api.call("api/mobile.php?act=password", mapOf("password" to password, "password2" to confirm)).toBoolOutcome()

    /* ================ 名册数据 ================ */
    suspend fun modules(): Outcome<List<ModuleBrief>> = api.call("api/mobile.php?act=modules").toOutcome("名册清单")

    // The module key is passed to the server in the body rather than routed through API_FILE, so
    // any key is accepted here.
    suspend fun schema(module: String): Outcome<ModuleMeta> =
        api.call("api/mobile.php?act=schema", mapOf("module" to module)).toOutcome("字段清单")

    suspend fun stats(): Outcome<JsonObject> = api.call("api/mobile.php?act=stats").toOutcome("首页统计")

    /** 汇总报表：走各模块自己的 summary 端点 */
    suspend fun summary(module: String, filters: Filters = emptyMap()): Outcome<JsonObject> {
        // Blank filters are removed first and the module extras are added afterwards, so an extra
        // overrides a filter with the same key, e.g. filter crop=玉米 on insurance_wheat is sent as
        // crop=小麦.
        val params = mutableMapOf<String, Any>().apply {
            putAll(filters.filterValues { it.isNotBlank() })
            putAll(extra(module))
        }
        // Uses the module's own summary action, e.g. "api/insurance.php?act=summary" plus crop for
        // both insurance modules.
        return api.call(endpoint(module, "summary"), params).toOutcome("汇总")
    }

    /* ================ 版本更新 ================ */
    suspend fun appVersion(): Outcome<AppVersionInfo> =
        api.call("api/mobile.php?act=app_version", auth = false).toOutcome("版本信息")

    /* ================ 系统管理 ================ */
    suspend fun reportSummary(): Outcome<ReportSummary> =
        api.call("api/report.php?act=summary").toOutcome("报表统计")

    suspend fun logList(
        page: Int, limit: Int,
        keyword: String = "", module: String = "", action: String = "",
        dateStart: String = "", dateEnd: String = "", siteId: String = ""
    ): Outcome<Paged<LogItem>> {
        // page and limit are always sent; every other parameter is added only when it carries a
        // real value.
        val params = mutableMapOf<String, Any>("page" to page, "limit" to limit)
        if (keyword.isNotBlank()) params["keyword"] = keyword
        // "全部" is the UI's "all" choice and is treated like blank, so the server receives no
        // module filter instead of a literal value.
        if (module.isNotBlank() && module != "全部") params["module"] = module
        if (action.isNotBlank() && action != "全部") params["action_type"] = action
        if (dateStart.isNotBlank()) params["date_start"] = dateStart
        if (dateEnd.isNotBlank()) params["date_end"] = dateEnd
        if (siteId.isNotBlank() && siteId != "全部") params["site_id"] = siteId
        // The row list and the total count come from separate parts of the reply: rows that fail
        // to decode as LogItem are dropped, but r.count is kept, so count can exceed the rows
        // shown.
        return when (val r = api.call("api/system.php?act=log_list", params)) {
            is ApiResult.Err -> Outcome.Fail(r.msg, r.code)
            is ApiResult.Ok -> Outcome.Ok(Paged(r.data.asObjArr().mapNotNull { decode<LogItem>(it) }, r.count))
        }
    }

    suspend fun logStat(): Outcome<LogStat> = api.call("api/system.php?act=log_modules").toOutcome("日志统计")

    // keepDays is forwarded unchanged, including the default 0; how it is applied is decided by
    // the server.
    suspend fun logClear(keepDays: Int = 0): Outcome<Boolean> =
        api.call("api/system.php?act=log_clear", mapOf("keep_days" to keepDays)).toBoolOutcome()

    // 管理员
    suspend fun adminList(page: Int, limit: Int, keyword: String = "", role: String = "", status: String = ""): Outcome<Paged<AdminRow>> {
        // Same pattern as logList: "全部" or blank leaves role and status out of the request.
        val params = mutableMapOf<String, Any>("page" to page, "limit" to limit)
        if (keyword.isNotBlank()) params["keyword"] = keyword
        if (role.isNotBlank() && role != "全部") params["role"] = role
        if (status.isNotBlank() && status != "全部") params["status"] = status
        return when (val r = api.call("api/system.php?act=admin_list", params)) {
            is ApiResult.Err -> Outcome.Fail(r.msg, r.code)
            is ApiResult.Ok -> Outcome.Ok(Paged(r.data.asObjArr().mapNotNull { decode<AdminRow>(it) }, r.count))
        }
    }
    // The caller's map is sent as the whole body; whether it creates or updates depends on the
    // fields the caller includes.
    suspend fun adminSave(data: Map<String, Any>): Outcome<Boolean> =
        api.call("api/system.php?act=admin_save", data).toBoolOutcome()
    suspend fun adminToggle(id: Int): Outcome<Boolean> =
        api.call("api/system.php?act=admin_toggle", mapOf("id" to id)).toBoolOutcome()
    suspend fun adminReset(id: Int, password: String): Outcome<Boolean> =
        api.call("api/system.php?act=admin_reset", mapOf("id" to id, "password" to password)).toBoolOutcome()
    suspend fun adminDelete(id: Int): Outcome<Boolean> =
        api.call("api/system.php?act=admin_delete", mapOf("id" to id)).toBoolOutcome()

    // 分站
    suspend fun siteAdminList(): Outcome<List<SiteRow>> = when (val r = api.call("api/sites.php?act=list")) {
        is ApiResult.Err -> Outcome.Fail(r.msg, r.code)
        is ApiResult.Ok -> Outcome.Ok(
            (if (r.data is JsonObject) r.data["list"] else r.data).asObjArr().mapNotNull { decode<SiteRow>(it) }
        )
    }
    suspend fun siteSave(data: Map<String, Any>): Outcome<Boolean> =
        api.call("api/sites.php?act=save", data).toBoolOutcome()
    suspend fun siteToggle(id: Int): Outcome<Boolean> =
        api.call("api/sites.php?act=toggle", mapOf("id" to id)).toBoolOutcome()
    suspend fun siteDelete(id: Int): Outcome<Boolean> =
        api.call("api/sites.php?act=delete", mapOf("id" to id)).toBoolOutcome()

    // 字典
    suspend fun dictTypes(): Outcome<List<DictType>> = when (val r = api.call("api/system.php?act=dict_types")) {
        is ApiResult.Err -> Outcome.Fail(r.msg, r.code)
        is ApiResult.Ok -> Outcome.Ok(
            r.data.asObj()?.get("list").asObjArr().mapNotNull { decode<DictType>(it) }
        )
    }
    // type, status and keyword follow the same rule as the other lists: blank or "全部" sends
    // nothing.
    suspend fun dictList(page: Int, limit: Int, type: String = "", keyword: String = "", status: String = ""): Outcome<Paged<DictItem>> {
        val params = mutableMapOf<String, Any>("page" to page, "limit" to limit)
        if (type.isNotBlank() && type != "全部") params["type"] = type
        if (keyword.isNotBlank()) params["keyword"] = keyword
        if (status.isNotBlank() && status != "全部") params["status"] = status
        return when (val r = api.call("api/system.php?act=dict_list", params)) {
            is ApiResult.Err -> Outcome.Fail(r.msg, r.code)
            is ApiResult.Ok -> Outcome.Ok(Paged(r.data.asObjArr().mapNotNull { decode<DictItem>(it) }, r.count))
        }
    }
    suspend fun dictSave(data: Map<String, Any>): Outcome<Boolean> =
        api.call("api/system.php?act=dict_save", data).toBoolOutcome()
    suspend fun dictToggle(id: Int): Outcome<Boolean> =
        api.call("api/system.php?act=dict_toggle", mapOf("id" to id)).toBoolOutcome()
    suspend fun dictDelete(id: Int): Outcome<Boolean> =
        api.call("api/system.php?act=dict_delete", mapOf("id" to id)).toBoolOutcome()

    // 系统参数
    suspend fun settingsGet(scope: String): Outcome<SettingPayload> =
        api.call("api/system.php?act=settings_get", mapOf("scope" to scope)).toOutcome("系统参数")
    // values is nested inside the parameter map, so how it is encoded depends on api.call.
    suspend fun settingsSave(values: Map<String, String>, scope: String): Outcome<Boolean> =
        api.call("api/system.php?act=settings_save", mapOf("values" to values, "scope" to scope)).toBoolOutcome()

    // 个人设置
    suspend fun saveProfile(realname: String, duty: String, phone: String): Outcome<Boolean> =
        api.call("api/auth.php?act=profile", mapOf("realname" to realname, "duty" to duty, "phone" to phone)).toBoolOutcome()

    /* -------- 名册列表 -------- */

    /** 通用分页列表 */
    suspend fun list(
        module: String, page: Int, limit: Int, keyword: String = "",
        showAll: Boolean = false, filters: Filters = emptyMap()
    ): Outcome<Paged<JsonObject>> {
        // Shared by both branches below; keyword is added before filters, so a filter named
        // keyword, page or limit would replace it.
        val base = mutableMapOf<String, Any>("page" to page, "limit" to limit)
        if (keyword.isNotBlank()) base["keyword"] = keyword

        // 银行卡：用专属端点
        if (module == "bank") {
            // The bank endpoint always gets an explicit all flag, "1" or "0", unlike the generic
            // show_all, which is only sent when true.
            base["all"] = if (showAll) "1" else "0"
            filters.filterValues { it.isNotBlank() }.forEach { (k, v) -> base[k] = v }
            // Module extras are not added on this path; bank has no entry in EXTRA_PARAMS, so
            // nothing is lost.
            return 取页(api.call(endpoint(module, "bank_list"), base))
        }

        // 通用模块：showAll=true 时让后端返回全部
        if (showAll) base["show_all"] = "1"
        // Filters come after show_all and keyword, and the extras after the filters, so extras win
        // on a clash.
        filters.filterValues { it.isNotBlank() }.forEach { (k, v) -> base[k] = v }
        base.putAll(extra(module))
        return 取页(api.call(endpoint(module, "list"), base))
    }

    /** 分组列表 */
    suspend fun groupList(
        module: String, page: Int, limit: Int, keyword: String = "", filters: Filters = emptyMap()
    ): Outcome<Paged<JsonObject>> {
        // Same parameter order as list: page and limit, then keyword, then non-blank filters, then
        // the module extras.
        val params = mutableMapOf<String, Any>("page" to page, "limit" to limit)
        if (keyword.isNotBlank()) params["keyword"] = keyword
        filters.filterValues { it.isNotBlank() }.forEach { (k, v) -> params[k] = v }
        params.putAll(extra(module))
        return 取页(api.call(endpoint(module, "group_list"), params))
    }

    // Keeps rows as raw JsonObjects, since generic roster screens read fields by name; the count
    // comes from the reply unchanged.
    private fun 取页(r: ApiResult): Outcome<Paged<JsonObject>> = when (r) {
        is ApiResult.Err -> Outcome.Fail(r.msg, code = r.code)
        is ApiResult.Ok -> Outcome.Ok(Paged(r.data.asObjArr(), r.count))
    }
    private inline fun <reified T : Any> 取表(r: ApiResult): Outcome<Paged<T>> = when (r) {
        is ApiResult.Err -> Outcome.Fail(r.msg, code = r.code)
        is ApiResult.Ok -> Outcome.Ok(Paged(r.data.asObjArr().mapNotNull { decode<T>(it) }, r.count))
    }

    // With the + operator the right-hand map wins on a shared key, so an extra named id would
    // replace the record id.
    suspend fun get(module: String, id: Int): Outcome<JsonObject> =
        api.call(endpoint(module, "get"), mapOf("id" to id) + extra(module)).toOutcome("详情")

    /** 保存：成功返回 id。附加参数（如小麦险 crop=小麦）在此注入。*/
    suspend fun save(module: String, data: Map<String, Any>): Outcome<Int> =
        when (val r = api.call(endpoint(module, "save"), LinkedHashMap(extra(module)).apply { putAll(data) })) {
            is ApiResult.Err -> Outcome.Fail(r.msg, code = r.code)
            is ApiResult.Ok -> Outcome.Ok(r.data.asObj()?.get("id")?.jsonPrimitive?.intOrNull ?: 0)
        }

    // Extras are sent with the id so a shared endpoint knows which module's record to delete, e.g.
    // crop=玉米 for insurance_corn.
    suspend fun remove(module: String, id: Int): Outcome<Boolean> =
        api.call(endpoint(module, "delete"), mapOf("id" to id) + extra(module)).toBoolOutcome()

    /* -------- 社保卡卡号 -------- */
    suspend fun bankStats(showAll: Boolean = false): Outcome<BankStats> =
        api.call("api/villager.php?act=bank_stats", mapOf("status" to if (showAll) "全部" else "正常")).toOutcome("社保卡统计")

    // Card type and number are sent as entered, with no local format check.
    suspend fun bankSave(id: Int, bankType: String, bankCard: String): Outcome<Boolean> =
        api.call("api/villager.php?act=bank_save", mapOf("id" to id, "bank_type" to bankType, "bank_card" to bankCard)).toBoolOutcome()

    suspend fun bankClear(id: Int): Outcome<Boolean> =
        api.call("api/villager.php?act=bank_clear", mapOf("id" to id)).toBoolOutcome()

    /* -------- 身份证号查户籍 -------- */
    suspend fun fetchVillager(module: String, idCard: String): Outcome<VillagerLookup> {
        // 退役兵走独立端点，结果带 record / matched / exists
        if (module == "retired") {
            // Retired records use the dedicated lookup on the retired file, whose reply wraps the
            // data in record alongside matched and exists flags.
            return when (val r = api.call("api/retired.php?act=lookup_villager", mapOf("id_card" to idCard))) {
                is ApiResult.Err -> Outcome.Fail(r.msg, code = r.code)
                is ApiResult.Ok -> {
                    val o = r.data.asObj()
                    // Only the record object is flattened; the top-level matched and exists flags
                    // drive msg and blocked instead.
                    val seed = 展平(o?.optObj("record"))
                    // The server's own message is preferred; when it is blank or missing, the text
                    // depends on matched, e.g. matched=true gives "已从户籍名册调取基础信息".
                    val msg = o?.optObj("record")?.optStr("msg")?.ifBlank { null }
                        ?: if (o?.optBool("matched") == true) "已从户籍名册调取基础信息" else "未在户籍名册中找到该号码，可继续手工填写"
                    // blocked is true only when exists is literally true; a missing or false flag
                    // leaves the form editable.
                    Outcome.Ok(VillagerLookup(seed, msg, blocked = o?.optBool("exists") == true))
                }
            }
        }
        // Other modules get the whole reply object flattened and a fixed success message, whatever
        // the server found.
        return when (val r = api.call(endpoint(module, "fetch_villager"), mapOf("id_card" to idCard))) {
            is ApiResult.Err -> Outcome.Fail(r.msg, code = r.code)
            is ApiResult.Ok -> Outcome.Ok(VillagerLookup(展平(r.data.asObj()), "已从户籍名册调取信息"))
        }
    }

    /** 把 JSON 中非空的原始值字段展平成字符串表，跳过 id 等控制字段 */
    private fun 展平(obj: JsonObject?): Map<String, String> {
        // A missing object gives an empty seed, so the form keeps its current values.
        if (obj == null) return emptyMap()
        // Control keys are never copied, so a looked-up record cannot overwrite the form's own id
        // or status.
        val skip = setOf("id", "villager_id", "msg", "matched", "exists", "status")
        // Only primitives are kept: nested objects and arrays are dropped, and numbers and
        // booleans become their text, e.g. age 30 gives "30".
        return obj.entries
            .filter { it.key !in skip && it.value is JsonPrimitive }
            .mapNotNull { (k, v) ->
                val s = (v as JsonPrimitive).contentOrNull ?: ""
                // JSON null and whitespace-only values are dropped, e.g.
                // {"id":5,"name":"A","note":" ","addr":{}} flattens to {name=A}.
                if (s.isBlank()) null else k to s
            }.toMap()
    }

    /* -------- 户籍名册关联 -------- */
    suspend fun householdMembers(householdNo: String): Outcome<List<JsonObject>> =
        api.call("api/villager.php?act=household_members", mapOf("household_no" to householdNo))
            .toOutcome("家庭户册")

    /* -------- 附件下载 -------- */
    /**
     * 下载文件。
     *
     * @param path 完整端点路径
     * @param params 下载参数
     */
    suspend fun download(path: String, params: Map<String, Any> = emptyMap()): Outcome<DownloadedFile> =
        when (val r = api.download(path, params)) {
            is FileResult.Err -> Outcome.Fail(r.msg, code = r.code)
            is FileResult.Ok  -> Outcome.Ok(DownloadedFile(r.bytes, r.fileName, r.mime))
        }

    /* -------- 照片 -------- */
    suspend fun photoList(module: String, recordId: Int): Outcome<List<PhotoItem>> =
        api.call("api/mobile.php?act=photo_list", mapOf("module" to module, "record_id" to recordId))
            .toOutcome("照片清单")

    // The file name and MIME type are fixed as photo.jpg and image/jpeg, so bytes should already
    // be JPEG; the new id falls back to 0 if the reply has none.
    suspend fun photoUpload(module: String, recordId: Int, bytes: ByteArray, note: String): Outcome<Int> =
        when (val r = api.upload("api/mobile.php?act=photo_upload", "file", "photo.jpg", "image/jpeg",
                bytes, mapOf("module" to module, "record_id" to recordId, "note" to note))) {
            is ApiResult.Err -> Outcome.Fail(r.msg, code = r.code)
            is ApiResult.Ok -> Outcome.Ok(r.data.asObj()?.get("id")?.jsonPrimitive?.intOrNull ?: 0)
        }

    // Only a confirmed delete removes the cached bytes, so a failed call leaves the photo
    // viewable.
    suspend fun photoDelete(id: Int): Outcome<Boolean> =
        api.call("api/mobile.php?act=photo_delete", mapOf("id" to id)).toBoolOutcome().also {
            // Runs after the network call returns, so a photoBytes call made at the same moment
            // can still be answered from the cache.
            if (it is Outcome.Ok) 图片缓存.remove(id)
        }

    suspend fun photoHousehold(householdNo: String): Outcome<PhotoHousehold> =
        api.call("api/mobile.php?act=photo_household", mapOf("household_no" to householdNo))
            .toOutcome("家庭相册")

    // Insertion-ordered map: once a put makes size 31, removeEldestEntry drops the first-inserted
    // id. Reads do not refresh an entry, so a photo viewed often is still evicted in insertion
    // order. The synchronized wrapper lets concurrent coroutines share it.
    private val 图片缓存 = Collections.synchronizedMap(object : LinkedHashMap<Int, ByteArray>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ByteArray>) = size > 30
    })

    /** 取照片二进制，已取过的直接用缓存。 */
    suspend fun photoBytes(id: Int): Outcome<ByteArray> {
        // A hit returns the cached bytes without a request; the check and the later put are
        // separate, so two calls racing on one id both fetch and the later put wins.
        图片缓存[id]?.let { return Outcome.Ok(it) }
        // Raw bytes come through api.raw, not api.call, because the reply is the image itself, not
        // JSON.
        return when (val r = api.raw("api/mobile.php?act=photo_raw", mapOf("id" to id))) {
            is RawResult.Err -> Outcome.Fail(r.msg, code = r.code)
            is RawResult.Ok -> { 图片缓存[id] = r.bytes; Outcome.Ok(r.bytes) }
        }
    }

    // Returns a URL for opening the web side as the current user; to names the target page and is
    // passed through unchanged.
    suspend fun webTicket(to: String): Outcome<String> =
        when (val r = api.call("api/mobile.php?act=web_ticket", mapOf("to" to to))) {
            is ApiResult.Err -> Outcome.Fail(r.msg, code = r.code)
            is ApiResult.Ok -> {
                // A missing data object, missing url or non-string content all collapse to an
                // empty string here.
                val url = r.data.asObj()?.get("url")?.jsonPrimitive?.contentOrNull.orEmpty()
                // An Ok reply without a usable url is still a failure; this Fail has no server
                // code.
                if (url.isNotBlank()) Outcome.Ok(url) else Outcome.Fail("服务器没有返回登录票据")
            }
        }

    /* ---------------- helpers ---------------- */
    private inline fun <reified T> ApiResult.toOutcome(what: String): Outcome<T> = when (this) {
        is ApiResult.Err -> Outcome.Fail(msg, code = code)
        is ApiResult.Ok -> decode<T>(data)?.let { Outcome.Ok(it) }
            ?: Outcome.Fail("$what 返回的数据无法识别")
    }

    // Maps Ok to true without reading data, so the body of a successful reply is ignored.
    private fun ApiResult.toBoolOutcome(): Outcome<Boolean> = when (this) {
        is ApiResult.Err -> Outcome.Fail(msg, code = code)
        is ApiResult.Ok -> Outcome.Ok(true)
    }

    // Constants shared by the endpoint routing and the login request.
    companion object {
        /**
         * Sent with every login as app_version.
         */
        const val APP_VERSION = "1.6.6"
        /**
         * Fallback file for any module not in API_FILE, and the base of every fixed mobile.php
         * path above.
         */
        const val ROOT = "api/mobile.php"

        /** 名册模块 → 该模块对应的 PHP 端点文件（键名 = mobile 端标识） */
        private val API_FILE: Map<String, String> = mapOf(
            "villager" to "api/villager.php",
            "party" to "api/party.php",
            "retired" to "api/retired.php",
            "disabled" to "api/disabled.php",
            "welfare" to "api/welfare.php",
            "bank" to "api/villager.php",
            "insurance_wheat" to "api/insurance.php",
            "insurance_corn" to "api/insurance.php",
            "land" to "api/land.php",
        )

        /** 端点复用时需要附带的请求参数（如玉米险 = crop=玉米） */
        private val EXTRA_PARAMS: Map<String, Map<String, String>> = mapOf(
            "insurance_wheat" to mapOf("crop" to "小麦"),
            "insurance_corn"  to mapOf("crop" to "玉米"),
        )
    }
}
