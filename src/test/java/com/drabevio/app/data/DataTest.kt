/*
 * Tests the data layer without the UI: Api's reply parsing, the bodies Repo sends for each module,
 * ServerUrl, IdCardLocal, the JSON and time helpers, and UpdateHelper's offer rule. A
 * MockWebServer plays the server, and setUp points the Store at it with the token tok. reply
 * queues answers that the calls consume strictly in order, and takeRequest reads back what was
 * sent.
 */
package com.drabevio.app.data

import androidx.test.core.app.ApplicationProvider
import com.drabevio.app.ui.UpdateHelper
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val web = MockWebServer()
    private val store = Store(ApplicationProvider.getApplicationContext())
    private val api = Api(store)
    private val repo = Repo(api, store, ApplicationProvider.getApplicationContext())

    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject
    private fun reply(body: String, status: Int = 200) = web.enqueue(MockResponse().setResponseCode(status).setBody(body))

    @Before
    fun setUp() = runBlocking {
        web.start()
        // web.url("/") ends in a slash, which is trimmed here. The expected request paths, such as
        // /api/mobile.php, show that Api puts one slash between base and path.
        store.saveBaseUrl(web.url("/").toString().trimEnd('/'))
        store.saveLogin("tok", "", "", "")
    }

    @After
    fun tearDown() = web.shutdown()

    @Test
    fun apiParsesReplies() = runBlocking {
        reply("""{"code":0,"msg":"","data":{"a":1},"count":7}""")
        // code 0 gives Ok with the data, count 7, and 操作成功 in place of the empty msg.
        assertEquals(ApiResult.Ok(obj("""{"a":1}"""), "操作成功", 7), api.call("api/x.php?act=a"))
        reply("""{"code":5,"msg":"不行"}""")
        assertEquals(ApiResult.Err("不行", 5), api.call("api/x.php?act=a"))
        reply("""{"code":"x"}""", 500)
        // On HTTP 500, a code that is not a number falls back to a message naming the status, with
        // code -1.
        assertEquals(ApiResult.Err("操作失败（HTTP 500）", -1), api.call("api/x.php?act=a"))
        reply("  ", 502)
        assertEquals(ApiResult.Err("服务器没有返回内容（HTTP 502）", -3), api.call("api/x.php?act=a"))
        reply("<html>登录页</html>")
        val html = api.call("api/x.php?act=a") as ApiResult.Err
        // Code -3 covers both a blank body and a 200 reply that is not JSON.
        assertTrue(html.code == -3 && html.msg.startsWith("服务器返回的不是接口数据（HTTP 200）"))
        web.enqueue(MockResponse().setHeader("Content-Type", "image/jpeg").setBody("JPEG"))
        assertEquals(RawResult.Ok("JPEG".toByteArray()), api.raw("api/x.php?act=raw"))
        reply("""{"code":404,"msg":"照片不存在"}""")
        // The HTTP status is 200 here; the 404 comes from the JSON body.
        assertEquals(RawResult.Err("照片不存在", 404), api.raw("api/x.php?act=raw"))
        web.shutdown()
        val down = api.call("api/x.php?act=a") as ApiResult.Err
        // With the server shut down the call cannot connect, giving code -2.
        assertTrue(down.code == -2 && down.msg.startsWith("连不上服务器"))
        store.saveBaseUrl("")
        assertEquals(ApiResult.Err("还没有设置服务器地址", -1), api.call("api/x.php?act=a"))
    }

    @Test
    fun repoSendsFiltersExtrasAndLeavesOutAll() = runBlocking {
        // Takes the next recorded request and checks its path, its Authorization header and its
        // body, compared as parsed JSON so key order does not matter.
        fun sent(path: String, body: String, auth: String? = "Bearer tok") = web.takeRequest().let {
            assertEquals(path, it.path)
            assertEquals(obj(body), obj(it.body.readUtf8()))
            assertEquals(auth, it.getHeader("Authorization"))
        }
        repeat(8) { reply("""{"code":0,"data":[],"count":0}""") }
        repo.list("insurance_wheat", 2, 20, filters = mapOf("crop" to "玉米", "village_group" to "一组", "age" to " "))
        // insurance_wheat goes to insurance.php with crop forced to 小麦 over the filter's 玉米, and
        // the blank age is left out.
        sent("/api/insurance.php?act=list", """{"page":2,"limit":20,"village_group":"一组","crop":"小麦"}""")
        repo.list("bank", 1, 20, "张", showAll = true, filters = mapOf("status" to "正常"))
        // bank lists through villager.php's bank_list and sends showAll as all, while party below
        // sends it as show_all.
        sent("/api/villager.php?act=bank_list", """{"page":1,"limit":20,"keyword":"张","all":"1","status":"正常"}""")
        repo.list("party", 1, 10, showAll = true)
        sent("/api/party.php?act=list", """{"page":1,"limit":10,"show_all":"1"}""")
        repo.summary("insurance_corn", mapOf("age" to "60-", "village_group" to ""))
        // A summary sends no page or limit. The empty village_group is dropped, the age is kept
        // and crop is set from insurance_corn.
        sent("/api/insurance.php?act=summary", """{"age":"60-","crop":"玉米"}""")
        repo.save("insurance_wheat", mapOf("name" to "李四"))
        sent("/api/insurance.php?act=save", """{"crop":"小麦","name":"李四"}""")
        repo.logList(1, 20, module = "全部", action = "新增", siteId = "全部")
        // Values of 全部 are left out, and action is sent as action_type.
        sent("/api/system.php?act=log_list", """{"page":1,"limit":20,"action_type":"新增"}""")
        repo.adminList(1, 20, role = "全部", status = "1")
        sent("/api/system.php?act=admin_list", """{"page":1,"limit":20,"status":"1"}""")
        repo.ping()
        // ping sends an empty object and no Authorization header, even though a token is stored.
        sent("/api/mobile.php?act=ping", "{}", auth = null)
    }

    @Test
    fun serverUrlNormalisesChecksAndResolves() {
        assertEquals("https://cunwu.example.com", ServerUrl.normalize("  cunwu.example.com/ "))
        assertEquals("http://10.0.0.2:8080/cw", ServerUrl.normalize("http://10.0.0.2:8080/cw//"))
        assertEquals("", ServerUrl.normalize("   "))
        assertTrue(ServerUrl.isValid("cunwu.example.com"))
        assertTrue(!ServerUrl.isValid("localhost") && !ServerUrl.isValid("a b.com") && !ServerUrl.isValid("https://"))
        // A path starting with / is joined under the base path /cw, not at the host root.
        assertEquals("https://a.cn/cw/p/1.jpg", ServerUrl.absolute("/p/1.jpg", "https://a.cn/cw/"))
        assertEquals("http://a.cn/p.jpg", ServerUrl.absolute("p.jpg", "http://a.cn"))
        assertEquals("https://img.cn/x.jpg", ServerUrl.absolute("//img.cn/x.jpg", "https://a.cn"))
        assertEquals("http://z.cn/y", ServerUrl.absolute("http://z.cn/y", ""))
        assertEquals("", ServerUrl.absolute("p.jpg", "a.cn"))
    }

    @Test
    fun idCardGivesGenderBirthdayAndAge() {
        // Spaces and a lower-case x are accepted. The 17th character, 2, is even, so the result is
        // 女.
        assertEquals("女", IdCardLocal.gender(" 11010519491231002x "))
        assertEquals("1949-12-31", IdCardLocal.birthday("11010519491231002X"))
        // 15 digits: "19" put in and the check character computed
        assertEquals("440304199003077818", IdCardLocal.to18("440304900307781"))
        // In the 15-digit form the last digit, 1, is odd, so the result is 男.
        assertEquals("男", IdCardLocal.gender("440304900307781"))
        assertEquals("1990-03-07", IdCardLocal.birthday("440304900307781"))
        // a wrong check character is kept as typed: the number is not checked here
        assertEquals("110105194912310021", IdCardLocal.to18("110105194912310021"))
        for (bad in listOf("11010519491231002", "1101051949123100211")) {
            assertTrue(IdCardLocal.to18(bad).isEmpty() && !IdCardLocal.isComplete(bad))
            assertNull(IdCardLocal.gender(bad) ?: IdCardLocal.birthday(bad))
        }
        assertNull(IdCardLocal.birthday("110105194913310021"))
        val today = LocalDate.now()
        assertEquals(30, IdCardLocal.age(today.minusYears(30).toString()))
        // Age counts full years: the day before the 30th birthday still gives 29.
        assertEquals(29, IdCardLocal.age(today.minusYears(30).plusDays(1).toString()))
        assertNull(IdCardLocal.age(today.plusYears(1).toString()))
        assertNull(IdCardLocal.age("1990-03"))
    }

    @Test
    fun jsonHelpersFallBackAndFormat() {
        val o = obj("""{"s":"甲","n":null,"i":"3.7","m":"-2.9","x":"abc","o":{},"p":"1.5","z":" "}""")
        // null and object values fall back to the default, and a number becomes its text.
        assertEquals(listOf("甲", "缺", "缺", "3"), listOf(o.optStr("s"), o.optStr("n", "缺"), o.optStr("o", "缺"), obj("""{"k":3}""").optStr("k")))
        // Decimals are cut toward zero (3.7 to 3, -2.9 to -2); text values and missing keys give
        // the default.
        assertEquals(listOf(3, -2, 9, 9), listOf(o.optInt("i"), o.optInt("m"), o.optInt("x", 9), o.optInt("none", 9)))
        // optNum shows two decimals by default (1.5 to 1.50). With 0 decimals, -2.9 becomes -2,
        // cut toward zero rather than rounded. Non-numbers stay as text, and null, blank and
        // missing values give empty text.
        assertEquals(listOf("1.50", "-2", "abc", "", "", ""),
            listOf(o.optNum("p"), o.optNum("m", 0), o.optNum("x"), o.optNum("n"), o.optNum("z"), o.optNum("none")))
        // Seconds are dropped only from the space-separated form; the T form is kept as given.
        assertEquals("2024-05-06 07:08", prettyTime(" 2024-05-06 07:08:09 "))
        assertEquals("2024-05-06T07:08:09", prettyTime("2024-05-06T07:08:09"))
        assertEquals("2024-05-06", dateOnly("2024-05-06 07:08:09"))
        assertEquals("2024-5", dateOnly(" 2024-5 "))
    }

    @Test
    fun updateOfferedOnlyForAHigherEnabledVersionWithDownload() = runBlocking {
        assertEquals(10606, AppInfo.VERSION_CODE)
        // Queues one update reply whose defaults describe an offer above the app's 10606.
        fun offer(enabled: Boolean = true, code: Int = 10607, url: String = "http://a.cn/app.apk") =
            reply("""{"code":0,"data":{"enabled":$enabled,"version_name":"1.6.7","version_code":$code,"download_url":"$url"}}""")
        offer()
        assertEquals(10607, UpdateHelper.取更新(repo)?.versionCode)
        offer(enabled = false); offer(url = " "); offer(code = 10606); offer()
        // Each ?: calls UpdateHelper only when the previous call gave null. The four calls
        // therefore take the four replies in turn: disabled, blank address, equal code, and the
        // default offer with "1.6.7" passed. Every one of them must give null.
        assertNull(UpdateHelper.取更新(repo) ?: UpdateHelper.取更新(repo) ?: UpdateHelper.取更新(repo) ?: UpdateHelper.取更新(repo, "1.6.7"))
    }
}
