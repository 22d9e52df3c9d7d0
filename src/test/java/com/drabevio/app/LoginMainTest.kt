/*
 * Each test launches MainActivity with or without a stored session. Some clear the token and
 * relaunch to see what the login screen remembers, and screens are checked by waiting for their
 * texts. The helpers at the end extend AppTestBase: addVillagers seeds through the Repo, input
 * replaces a field's text, and texts, showsText and toast read what is on screen. When a wait
 * times out, they fail with the whole screen text.
 */
package com.drabevio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.drabevio.app.data.Outcome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Login, the main scaffold and the Me tab, from MainActivity against the stand-in server. */
class LoginMainTest : AppTestBase() {
    @Test
    fun loginRefusesEmptyFieldsAndWrongPasswordThenOpensMain() {
        // Only the address is stored, so the login screen shows.
        launch(login = false)
        click("登录")
        node("请输入账号和密码")
        input("账号", "admin")
        click("登录")
        // An account without a password gets the same refusal as both fields empty.
        node("请输入账号和密码")
        input("密码", "wrong-password")
        click("登录")
        node("账号或密码不正确")
        node("记住密码")
        input("密码", "admin123")
        click("登录")
        node("我的")
        showsText("数据概览")
    }

    @Test
    fun rememberedAccountComesBackAndPasswordOnlyWhenTicked() {
        launch(login = false)
        input("账号", "admin")
        input("密码", "admin123")
        click("登录")
        node("我的")
        // Dropping the token and relaunching brings back the login screen, while the remembered
        // fields stay.
        runBlocking { store.clearToken() }
        relaunch()
        // the account comes back, the password doesn't: logging in straight away is refused
        node("admin")
        click("登录")
        node("请输入账号和密码")
        input("密码", "admin123")
        // onNode demands exactly one toggleable node, the remember-password box, which is ticked
        // here.
        compose.onNode(isToggleable(), useUnmergedTree = true).performClick()
        click("登录")
        node("我的")
        runBlocking { store.clearToken() }
        relaunch()
        node("admin")
        click("登录")
        // With the box ticked, the password came back too, so login goes straight through.
        node("我的")
        runBlocking { store.clearToken() }
        relaunch()
        click("更换服务器")
        node("系统地址")
    }

    @Test
    fun homeShowsStatsAndGroupedModulesAndOpensThem() {
        launch()
        addVillagers(3)
        // One land record gives 1块 on the stats, and the relaunch makes the home reload its
        // counts.
        runBlocking { repo.save("land", mapOf("name" to "村民01", "id_card" to "110101199001010001", "plot_no" to "P1", "area" to "2.5")) }
        relaunch()
        showsText("数据概览 3人 户籍名册")
        showsText("1块 土地确权")
        // The module names must appear next to each other, in this order, after their group
        // heading.
        showsText("人员名册 户籍名册 党员名册 退役军人 残疾人员 兜底保障 社保卡号")
        showsText("农业与土地 小麦保险 玉米保险 土地确权")
        // the module grid is the last place each name shows
        click("党员名册", last = true)
        node("姓名 / 身份证号 / 支部")
        click("返回")
        click("查人")
        node("姓名 / 身份证号 / 户号 / 电话")
        click("返回")
        click("新增户籍")
        node("新增户籍名册")
        click("返回")
        click("社保卡号")
        node("姓名 / 身份证号 / 卡号")
        click("返回")
        click("我的")
        node("登录账号")
        click("首页")
        node("数据概览")
    }

    @Test
    fun meShowsAccountSwitchesSiteChangesPasswordAndLogsOut() {
        launch()
        runBlocking {
            repo.siteSave(mapOf("name" to "二村", "code" to "c2"))
            repo.siteSave(mapOf("name" to "旧村", "code" to "c3", "expire_at" to "2020-01-01 08:00"))
        }
        click("我的")
        showsText("登录账号 admin")
        showsText("系统管理员 · 主站")
        click("切换")
        // The site whose expire_at has passed is marked, and tapping it leaves the current site
        // unchanged.
        node("已到期，需续费后才能进入")
        click("旧村")
        showsText("系统管理员 · 主站")
        click("二村")
        // Switching to 二村 changes the site shown after the role.
        showsText("系统管理员 · 二村")
        click("修改密码")
        input("新密码（至少 6 位）", "12345")
        input("再输入一次", "12345")
        click("确定")
        // Five characters are refused, while six pass and close the dialog.
        node("密码至少 6 位")
        input("新密码（至少 6 位）", "654321")
        input("再输入一次", "654321")
        click("确定")
        gone("再输入一次")
        assertTrue(runBlocking { repo.login("admin", "654321") } is Outcome.Ok)
        click("退出登录")
        click("退出")
        node("记住密码")
        // Logging out leaves an empty token in the store.
        assertEquals("", runBlocking { store.currentToken() })
    }
}

/** Adds villagers 村民01, 村民02 … (men, each with an ID card number) through the app's Repo. */
internal fun AppTestBase.addVillagers(n: Int, household: (Int) -> String = { "H1" }) = runBlocking {
    // For i = 3, the name is 村民03 and the ID number is 110101199001010003. Every villager gets
    // household H1 unless household says otherwise.
    for (i in 1..n) {
        val r = repo.save("villager", mapOf("name" to "村民%02d".format(i), "id_card" to "1101011990010100%02d".format(i),
            "household_no" to household(i), "gender" to "男"))
        // The outcome's string is the failure message, so a refused save shows why.
        assertTrue(r.toString(), r is Outcome.Ok)
    }
}

/** Replaces the text of the field labelled (or holding) [label]. */
internal fun AppTestBase.input(label: String, value: String) {
    // A field matches by its own text or a descendant's text, compared exactly in the unmerged
    // tree. The first match is replaced once the wait ends.
    val field = hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label)))
    compose.waitUntil(10_000) { compose.onAllNodes(field, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodes(field, useUnmergedTree = true).onFirst().performTextReplacement(value)
    compose.waitForIdle()
}

/** Every text on screen, in order, joined by spaces. */
internal fun AppTestBase.texts(): String =
    compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        .joinToString(" ") { it.config[SemanticsProperties.Text].joinToString(" ") }

/** Waits until [seq] shows as a run of texts on screen. */
internal fun AppTestBase.showsText(seq: String, timeout: Long = 10_000) {
    // Texts are joined in tree order with spaces, so seq passes only when its parts lie next to
    // each other. A timeout becomes an AssertionError listing the screen.
    runCatching { compose.waitUntil(timeout) { seq in texts() } }
        .onFailure { throw AssertionError("\"$seq\" not on screen: ${texts()}") }
}

/** Waits until the latest toast says [text]. */
internal fun AppTestBase.toast(text: String) {
    // lastToast idles on each poll, so a pending toast is made before it is read.
    runCatching { compose.waitUntil(10_000) { lastToast() == text } }
        .onFailure { throw AssertionError("no toast \"$text\" (last: ${lastToast()}) on: ${texts()}") }
}
