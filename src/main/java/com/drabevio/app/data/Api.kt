/*
 * Sends POST requests to paths under a base URL and converts each reply into a result value. The
 * base URL and token are read from Store on every request. call sends a JSON body built by toJson
 * and turns the reply into an ApiResult through parse. upload sends a multipart form, while raw
 * and download check Content-Type to decide between returning bytes and reading a JSON error
 * envelope. Exceptions raised while a request runs become Err values through friendly, with -1 for
 * a missing address, -2 for transport failures, -3 for empty or unexpected bodies, and otherwise
 * the server's own code.
 */
package com.drabevio.app.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps one Json configuration and one OkHttp client for its lifetime. Because Store is consulted
 * per request, a changed address or token applies to the next call without rebuilding Api.
 */
class Api(private val store: Store) {

    /**
     * Tolerant decoding: unknown keys in replies are skipped, lenient mode accepts loosely
     * formatted JSON, and absent nullable properties decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    /**
     * Read and write limits are well above the 15-second connect limit so that large uploads and
     * downloads can finish. A timeout surfaces as SocketTimeoutException, which friendly maps to a
     * -2 error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /** 通用调用：以 POST 发送 JSON */
    suspend fun call(path: String, params: Map<String, Any?> = emptyMap(), auth: Boolean = true): ApiResult =
        withContext(Dispatchers.IO) {
            val base = store.currentBaseUrl()
            // No request is made without a base URL, and code -1 marks this setup error.
            if (base.isEmpty()) return@withContext ApiResult.Err("还没有设置服务器地址", -1)

            val body = buildJsonObject {
                // Each value passes through toJson, so a nested map becomes a JSON object.
                params.forEach { (k, v) -> put(k, toJson(v)) }
            }.toString()

            val builder = Request.Builder()
                .url("$base/$path")
                .post(body.toRequestBody(JSON_MEDIA))
            // Only call lets the caller skip the token, for example on endpoints used before
            // login. An empty token also means no header is sent.
            if (auth) {
                val t = store.currentToken()
                if (t.isNotEmpty()) builder.header("Authorization", "Bearer $t")
            }
            try {
                // execute blocks the thread, which is why the work runs on Dispatchers.IO. use
                // closes the response after parsing.
                client.newCall(builder.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // The HTTP status appears only in messages. Success is decided by the JSON
                    // code field, so a 500 reply carrying code 0 still yields Ok.
                    parse(text, resp.code)
                }
            } catch (e: Exception) {
                friendly(e)
            }
        }

    /** 文件上传（multipart 表单） */
    suspend fun upload(path: String, fileField: String, fileName: String, mime: String,
                       bytes: ByteArray, params: Map<String, Any?> = emptyMap()): ApiResult =
        withContext(Dispatchers.IO) {
            val base = store.currentBaseUrl()
            if (base.isEmpty()) return@withContext ApiResult.Err("还没有设置服务器地址", -1)
            val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Form fields are plain strings, so null values are dropped and every other value is
            // sent as its toString text.
            params.forEach { (k, v) -> if (v != null) mb.addFormDataPart(k, v.toString()) }
            mb.addFormDataPart(fileField, fileName, bytes.toRequestBody(mime.toMediaType()))
            val builder = Request.Builder().url("$base/$path").post(mb.build())
            // Unlike call, the token is attached whenever one is present; there is no auth switch.
            val t = store.currentToken()
            if (t.isNotEmpty()) builder.header("Authorization", "Bearer $t")
            try {
                client.newCall(builder.build()).execute().use { resp ->
                    parse(resp.body?.string().orEmpty(), resp.code)
                }
            } catch (e: Exception) {
                friendly(e)
            }
        }

    /**
     * 拿二进制的接口（比如查看图片）。
     * 若返回的是图片流直接给字节；若返回的是 JSON 则当错误处理。
     */
    suspend fun raw(path: String, params: Map<String, Any?> = emptyMap()): RawResult =
        withContext(Dispatchers.IO) {
            val base = store.currentBaseUrl()
            if (base.isEmpty()) return@withContext RawResult.Err("还没有设置服务器地址", -1)
            val body = buildJsonObject { params.forEach { (k, v) -> put(k, toJson(v)) } }.toString()
            val builder = Request.Builder()
                .url("$base/$path")
                .post(body.toRequestBody(JSON_MEDIA))
            val t = store.currentToken()
            if (t.isNotEmpty()) builder.header("Authorization", "Bearer $t")
            try {
                client.newCall(builder.build()).execute().use { resp ->
                    val ct = resp.header("Content-Type") ?: ""
                    // This is a prefix match, so image/png and image/jpeg both pass, while an HTML
                    // error page falls through to the JSON branch.
                    if (ct.startsWith("image/")) {
                        val bytes = resp.body?.bytes()
                        if (bytes != null && bytes.isNotEmpty()) RawResult.Ok(bytes)
                        else RawResult.Err("图片内容为空", -3)
                    } else {
                        val text = resp.body?.string().orEmpty()
                        // This branch never yields bytes. A JSON reply with code 0 still becomes
                        // an Err with -3; only a server error keeps the server's message and code.
                        when (val r = parse(text, resp.code)) {
                            is ApiResult.Err -> RawResult.Err(r.msg, r.code)
                            else -> RawResult.Err("服务器没有返回图片", -3)
                        }
                    }
                }
            } catch (e: Exception) {
                when (val r = friendly(e)) {
                    is ApiResult.Err -> RawResult.Err(r.msg, r.code)
                    else -> RawResult.Err("取图失败", -2)
                }
            }
        }

    /**
     * Expects an envelope with code, msg, data and count. For example,
     * {"code":0,"data":[],"count":12} gives Ok with count 12 and the default success message.
     * {"code":5} with HTTP 200 gives Err 5 with the default failure message naming status 200.
     */
    private fun parse(text: String, httpCode: Int): ApiResult {
        if (text.isBlank()) return ApiResult.Err("服务器没有返回内容（HTTP $httpCode）", -3)
        // A JSON array, or non-JSON text such as an HTML page, fails the jsonObject step.
        // runCatching turns that failure into a -3 error.
        val el = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return ApiResult.Err("服务器返回的不是接口数据（HTTP $httpCode）。请确认地址是系统根地址，而不是某个具体页面。", -3)
        // A missing or non-integer code becomes -1, which counts as failure.
        val code = el["code"]?.jsonPrimitive?.intOrNull ?: -1
        val msg = el["msg"]?.jsonPrimitive?.contentOrNull ?: ""
        return if (code == 0) {
            ApiResult.Ok(el["data"], msg.ifEmpty { "操作成功" }, el["count"]?.jsonPrimitive?.intOrNull ?: 0)
        } else {
            ApiResult.Err(msg.ifEmpty { "操作失败（HTTP $httpCode）" }, code)
        }
    }

    /**
     * Types not listed here, such as lists, enums or Short, are encoded as their toString text.
     * Map keys are converted to strings the same way.
     */
    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Boolean -> JsonPrimitive(v)
        is Int, is Long, is Double, is Float -> JsonPrimitive(v as Number)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
        else -> JsonPrimitive(v.toString())
    }

    suspend fun download(path: String, params: Map<String, Any?> = emptyMap()): FileResult =
        withContext(Dispatchers.IO) {
            val base = store.currentBaseUrl()
            if (base.isEmpty()) return@withContext FileResult.Err("还没有设置服务器地址", -1)
            val body = buildJsonObject { params.forEach { (k, v) -> put(k, toJson(v)) } }.toString()
            val builder = Request.Builder().url("$base/$path").post(body.toRequestBody(JSON_MEDIA))
            val t = store.currentToken()
            if (t.isNotEmpty()) builder.header("Authorization", "Bearer $t")
            try {
                client.newCall(builder.build()).execute().use { resp ->
                    val ct = resp.header("Content-Type") ?: ""
                    // contains is used rather than equality so that "application/json;
                    // charset=utf-8" still matches. Any JSON reply counts as an error here, even
                    // one with code 0.
                    if (ct.contains("application/json")) {
                        val text = resp.body?.string().orEmpty()
                        return@withContext when (val r = parse(text, resp.code)) {
                            is ApiResult.Err -> FileResult.Err(r.msg, r.code)
                            else -> FileResult.Err("服务器没有返回文件", -3)
                        }
                    }
                    val bytes = resp.body?.bytes()
                    if (bytes == null || bytes.isEmpty()) return@withContext FileResult.Err("下载内容为空", -3)
                    // The file name comes from the header's filename* first, then from filename,
                    // and otherwise is generated from the MIME type.
                    val name = 文件名(resp.header("Content-Disposition"), ct)
                    // A blank Content-Type is reported to the caller as application/octet-stream.
                    FileResult.Ok(bytes, name, ct.ifBlank { "application/octet-stream" })
                }
            } catch (e: Exception) {
                when (val r = friendly(e)) {
                    is ApiResult.Err -> FileResult.Err(r.msg, r.code)
                    else -> FileResult.Err("下载失败", -2)
                }
            }
        }

    /** 从 Content-Disposition 取文件名；取不到时按 MIME 生成带时间戳的文件名 */
    private fun 文件名(处置头: String?, mime: String): String {
        val d = 处置头 ?: ""
        // The UTF-8 encoded form takes priority. For example, filename*=UTF-8''report%20a.xlsx
        // yields "report a.xlsx". If decoding throws, the undecoded text is returned, and
        // URLDecoder also turns '+' into a space.
        Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(d)?.groupValues?.getOrNull(1)
            ?.takeIf { it.isNotBlank() }?.trim()?.let { return runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        // Quotes are optional here, and the match stops at a quote or semicolon, so attachment;
        // filename="a.csv" gives a.csv. The text filename*= does not match this pattern because of
        // the asterisk.
        Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(d)?.groupValues?.getOrNull(1)
            ?.takeIf { it.isNotBlank() }?.trim()?.trim('"')?.let { return it }
        // Order matters. The xlsx MIME type contains "spreadsheet" and is tested before zip.
        // image/png is tested before the generic image/ check, so other image types such as
        // image/webp get jpg.
        val ext = when {
            mime.contains("spreadsheet") -> "xlsx"
            mime.contains("zip") -> "zip"
            mime.contains("csv") -> "csv"
            mime.contains("pdf") -> "pdf"
            mime.contains("image/png") -> "png"
            mime.contains("image/") -> "jpg"
            else -> "dat"
        }
        // The timestamp has one-second resolution, so two unnamed downloads within the same second
        // receive the same name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        return "村务导出_$stamp.$ext"
    }

    /**
     * Returns null instead of throwing on malformed text, using the same tolerant configuration as
     * replies.
     */
    fun parseJson(text: String): JsonElement? = runCatching { json.parseToJsonElement(text) }.getOrNull()

    /**
     * Exposes the shared configuration so that callers decode data with the same rules.
     */
    fun json(): Json = json

    /**
     * Maps transport exceptions to -2 errors. The last branch uses the exception's class name when
     * it has no message.
     */
    private fun friendly(e: Exception): ApiResult = when (e) {
        is UnknownHostException -> ApiResult.Err("找不到服务器，请检查地址是否填对、手机是否联网", -2)
        is ConnectException -> ApiResult.Err("连不上服务器，请检查网络或服务器是否开机", -2)
        is SocketTimeoutException -> ApiResult.Err("连接超时，请稍后重试", -2)
        else -> ApiResult.Err("网络请求失败：${e.message ?: e.javaClass.simpleName}", -2)
    }

    companion object {
        const val CODE_UNAUTHORIZED = 401
    }
}
