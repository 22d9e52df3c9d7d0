/*
 * Drives the app's start-up update check and its handling of a dropped login against the server at
 * server.baseUrl. serverSettings changes that server's system settings from outside the app, so a
 * test calls it before launch() to set up what the app finds on start. The tests then assert on
 * dialogs, toasts and where navigation lands.
 */
package com.drabevio.app

import androidx.compose.ui.test.hasText
import com.drabevio.stub.StandInServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Saves settings on the stand-in as its administrator would, apart from the app's own session. */
fun AppTestBase.serverSettings(vararg values: Pair<String, String>) {
    val http = OkHttpClient()
    // Posts body as JSON text to server.baseUrl/api/<act> and parses the reply as a JSON object.
    // use closes the response. A missing body, or a reply that is not an object, throws and fails
    // the test.
    fun post(act: String, body: JsonObject, token: String = "") = http.newCall(
        Request.Builder().url("${server.baseUrl}/api/$act").header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody()).build()
    ).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    val login = post("mobile.php?act=login", JsonObject(mapOf(
        "username" to JsonPrimitive(StandInServer.ADMIN_USER), "password" to JsonPrimitive(StandInServer.ADMIN_PASSWORD))))
    val token = login["data"]!!.jsonObject["token"]!!.jsonPrimitive.content
    // Each pair becomes a string inside a nested values object. For example, ("app_version_name"
    // to "1.6.7") is sent as {"values":{"app_version_name":"1.6.7"}}. A repeated key keeps its
    // last value.
    val saved = post("system.php?act=settings_save",
        JsonObject(mapOf("values" to JsonObject(values.associate { (k, v) -> k to JsonPrimitive(v) }))), token)
    // A non-zero code throws IllegalStateException carrying the whole reply.
    check(saved["code"]!!.jsonPrimitive.int == 0) { saved.toString() }
}

class RootTest : AppTestBase() {
    @Test
    fun newerVersionOnStartShowsTheDialogAndSkippingHidesIt() {
        // 1.6.7 is above the app's own 1.6.6, the version named in the next test's toast, and a
        // download address is set, so the check on start offers it.
        serverSettings("app_update_enabled" to "1", "app_version_name" to "1.6.7",
            "app_download_url" to "/download/app.apk", "app_update_note" to "修复照片上传")
        launch()
        node("发现新版本 v1.6.7")
        node("修复照片上传")
        click("稍后再说")
        gone("发现新版本 v1.6.7")
        node("我的")
    }

    @Test
    fun manualCheckWithoutNewerVersionShowsToast() {
        // a version without a download address is no update
        serverSettings("app_update_enabled" to "1", "app_version_name" to "1.6.7")
        launch()
        click("我的")
        // the check on start stays silent
        assertNull(lastToast())
        click("检查更新")
        toast("已是最新版本 v1.6.6")
        assertTrue(compose.onAllNodes(hasText("发现新版本", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun unknownTokenReturnsToLoginWithBackStackCleared() {
        launch()
        click("我的")
        node("登录账号")
        runBlocking { repo.logout() }
        click("首页")
        node("记住密码")
        assertEquals("登录状态已失效，请重新登录", lastToast())
        // Back on the login screen finishes the activity, which shows that nothing was left
        // beneath it on the back stack.
        val activity = resumed()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
    }
}
