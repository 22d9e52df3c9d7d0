/*
 * Exercises the administration screens through the UI against the server at server.baseUrl, then
 * confirms side effects through the same Repo (me, login) that the app uses. Data is added either
 * after launch() with addVillagers or before it with seed. A second launch() with other
 * credentials switches the signed-in account within one test. The last test opens a route the app
 * never links, using hand-built deep-link extras.
 */
package com.drabevio.app

import android.content.Intent
import androidx.core.os.bundleOf
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.test.core.app.ActivityScenario
import com.drabevio.app.data.Outcome
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The tool screens (reports, logs, profile, admins, sites, settings) through `tool/{key}`, signed in as the
 * system administrator (a village's own administrators as themselves), on a taller screen (the default one
 * shows a list's first card or two only).
 */
@Config(qualifiers = "h800dp")
class ToolsTest : AppTestBase() {
    @Test
    fun reportsShowServerCounts() {
        launch()
        addVillagers(3) { "H$it" }
        click("报表统计")
        showsText("主站 村民委员会 · ${LocalDate.now()}")
        showsText("户籍人口 3 人 户数 3 户 男 3 人 女 0 人")
    }

    @Test
    fun logsListSearchFilterPageAndClear() {
        launch()
        addVillagers(25)
        click("我的")
        click("操作日志")
        // The 25 added villagers plus the sign-in entry make 26 log rows; filtering by 账号 leaves
        // only that one sign-in.
        showsText("共 26 条")
        node("户籍名册：村民25", substring = true)
        input("搜索描述 / 账号", "村民07")
        showsText("共 1 条")
        node("户籍名册：村民07", substring = true)
        // The search field is addressed by the keyword it now holds; emptying it brings all 26
        // rows back.
        input("村民07", "")
        showsText("共 26 条")
        click("账号")
        showsText("共 1 条")
        node("账号 · 登录")
        click("全部")
        showsText("共 26 条")
        // The list is the scrollable node that holds the sign-in row (account and IP), searched in
        // the unmerged tree.
        val list = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("系统管理员 · 127.0.0.1")), true)
        // Scrolling near the end first lets the list ask for more rows. The retry below then keeps
        // trying index 25 for up to 10 seconds, and lists every text on screen if that row never
        // arrives.
        list.performScrollToIndex(19)
        // the second page is there once the list reaches its 26th row
        runCatching { compose.waitUntil(10_000) { runCatching { list.performScrollToIndex(25) }.isSuccess } }
            .onFailure { throw AssertionError("no second page: ${texts()}") }
        node("没有更多了")
        node("账号 · 登录")
        // more days to keep than a number holds keeps every log
        click("清理")
        // 99999999999 is more than an Int holds (2147483647). The count then reads 27 because
        // clearing adds its own log entry to the 26.
        input("保留天数", "99999999999")
        click("确定")
        toast("日志已清理")
        showsText("共 27 条")
        // Confirmed without typing a number, the second clear removes all 27 entries.
        click("清理")
        click("确定")
        node("清理了 27 条日志", substring = true)
        gone("村民25", substring = true)
    }

    @Test
    fun profileSavesNameThatMeShowsAndRefusesShortPassword() {
        launch()
        click("我的")
        click("个人资料")
        input("姓名", "王五")
        click("保存资料")
        toast("资料已保存")
        input("新密码（至少 6 位）", "12345")
        input("再次输入新密码", "12345")
        // Two nodes read 修改密码; last = true clicks the later one.
        click("修改密码", last = true)
        toast("密码至少 6 位")
        click("返回")
        showsText("王 王五 系统管理员 · 主站")
        assertEquals("王五", (runBlocking { repo.me() } as Outcome.Ok).value.realname)
    }

    @Test
    fun adminAccountAddedEditedResetDisabledAndDeleted() {
        launch()
        click("我的")
        click("管理员账号")
        node("我自己")
        click("新增")
        input("登录账号", "zhang")
        input("真实姓名", "张三")
        input("初始密码", "zhang123")
        click("主站")
        click("保存")
        toast("账号已保存")
        node("账号 zhang")
        // Several rows offer 编辑; the last one belongs to the account just added, as the next check
        // shows.
        click("编辑", last = true)
        input("真实姓名", "张三丰")
        click("保存")
        showsText("张三丰 普通管理员")
        click("重置密码", last = true)
        input("新密码", "12345")
        click("确定")
        toast("密码至少 6 位")
        input("新密码", "reset123")
        click("确定")
        toast("密码已重置")
        assertTrue(runBlocking { repo.login("zhang", "reset123") } is Outcome.Ok)
        click("停用")
        node("启用")
        assertEquals("该账号已停用，请联系系统管理员", (runBlocking { repo.login("zhang", "reset123") } as Outcome.Fail).message)
        // The first 删除 asks for confirmation, and the last 删除 on screen confirms it.
        click("删除")
        click("删除", last = true)
        gone("张三丰")
    }

    @Test
    fun villageAdministratorsManageOnlyWhatTheirRoleAllows() {
        seed {
            // Both accounts sit at site 1 and get the password user + "1", for example xiaoli1,
            // which the launches below use.
            for ((user, role) in listOf("xiaoli" to "普通管理员", "laowang" to "超级管理员")) assertTrue(adminSave(mapOf("id" to 0,
                "username" to user, "realname" to user, "password" to "${user}1", "role" to role, "site_id" to 1)) is Outcome.Ok)
        }
        launch(user = "xiaoli", password = "xiaoli1")
        click("我的")
        click("管理员账号")
        node("我自己")
        // An ordinary administrator's list holds only its own account, with no 新增 button and no
        // status labels.
        showsText("共 1 个账号")
        gone("新增"); gone("已启用")
        click("编辑")
        input("真实姓名", "李小丽")
        click("保存")
        toast("账号已保存")
        click("返回")
        showsText("李小丽 普通管理员 · 主站")

        launch(user = "laowang", password = "laowang1")
        click("我的")
        click("管理员账号")
        node("账号 xiaoli")
        // A super administrator's list leaves out the system administrator.
        gone("系统管理员")
        click("新增")
        input("登录账号", "xiaozhao")
        input("真实姓名", "小赵")
        input("初始密码", "zhao1234")
        click("保存")
        toast("账号已保存")
        assertTrue(runBlocking { repo.login("xiaozhao", "zhao1234") } is Outcome.Ok)
        click("编辑")
        // Choosing 系统 as a super administrator is refused with a toast.
        click("系统")
        click("保存")
        toast("只有系统管理员可以设置系统管理员角色")
    }

    @Test
    fun siteAddedEditedDisabledAndDeleted() {
        launch()
        click("我的")
        click("分站管理")
        node("主站")
        click("新增分站")
        input("分站名称", "二村")
        input("识别码（用于地址栏 ?cun=logo 与域名识别）", "c2")
        click("保存")
        toast("分站已保存")
        showsText("二村 识别码 c2")
        click("编辑", last = true)
        input("分站名称", "三村")
        click("保存")
        showsText("三村 识别码 c2")
        click("停用")
        showsText("三村 已停用")
        click("删除")
        click("删除", last = true)
        gone("三村")
        node("主站")
    }

    @Test
    fun settingChangedSavedAndReadBack() {
        launch()
        click("我的")
        click("系统设置")
        input("村民委员会", "新村委")
        click("保存")
        toast("参数已保存")
        click("返回")
        click("系统设置")
        node("新村委")
        // The field is found by its value, the page size 20 it starts with. 5 is below the allowed
        // range of 10 to 100.
        input("20", "5")
        click("保存")
        toast("「列表显示条数」应在 10 到 100 之间")
    }

    @Test
    fun unknownToolKeyShowsFailurePage() {
        // Signs in as seed does but starts no activity, so the intent below is what opens the app.
        runBlocking {
            store.saveBaseUrl(server.baseUrl)
            val r = repo.login("admin", "admin123") as Outcome.Ok
            store.saveLogin(r.value.token, "", "", "")
        }
        // The app links no unknown key, so MainActivity is started with the navigation library's own
        // deep-link extras for the route tool/{key} with key "nope".
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, NavDestination.createRoute("tool/{key}").hashCode()))
            .putExtra(NavController.KEY_DEEP_LINK_EXTRAS, bundleOf("key" to "nope"))
        ActivityScenario.launch<MainActivity>(intent).use {
            // KeyedRoute's failure text and button, written as KeyedRoute writes them
            node("\u8fd9\u4e2a\u529f\u80fd\u4e0d\u5728\u5f53\u524d\u7248\u672c\u91cc\uff0c\u8bf7\u5347\u7ea7 App \u540e\u518d\u8bd5\u3002")
            click("\u8fd4\u56de")
            // Going back from the failure page lands on the main screen.
            node("我的")
        }
    }
}
