package com.drabevio.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.Repo
import com.drabevio.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows

/** Signs in through the app's Repo as the admin (as login leaves the store) and seeds data before launch(). */
internal fun AppTestBase.seed(block: suspend Repo.() -> Unit) = runBlocking {
    store.saveBaseUrl(server.baseUrl)
    val r = repo.login(StandInServer.ADMIN_USER, StandInServer.ADMIN_PASSWORD) as Outcome.Ok
    store.saveLogin(r.value.token, "", "", "")
    repo.block()
}

/** Saves a villager (its id card made from the birth date, so births differ) and returns its id. */
internal suspend fun Repo.villager(name: String, birth: String, no: String, vararg more: Pair<String, String>): Int =
    (save("villager", mapOf("name" to name, "id_card" to "110101${birth.replace("-", "")}0011", "birth_date" to birth,
        "household_no" to no) + more) as Outcome.Ok).value

class RosterListTest : AppTestBase() {
    @Test
    fun villagerListGroupsDrillsSearchesAndFilters() {
        seed {
            villager("张三", "1950-01-01", "H1", "gender" to "男", "relation" to "户主", "village_group" to "一组", "phone" to "13800000001")
            villager("李四", "1980-01-01", "H1", "gender" to "女", "relation" to "配偶", "village_group" to "一组")
            villager("王五", "2010-01-01", "H2", "gender" to "男", "relation" to "户主", "status" to "迁出")
        }
        launch()
        click("查人")
        // group view: one row per household with its count, the module's lines and the server's summary
        node("户籍名册")
        node("张三"); node("2人")
        node("村民小组 一组 · 户号 H1")
        assertTrue(compose.onAllNodes(hasText("李四")).fetchSemanticsNodes().isEmpty())
        node("人数"); node("2 人"); node("1 户"); node("60岁以上")
        // dial from the card
        click("拨打 13800000001")
        val started = generateSequence { Shadows.shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_DIAL && it.data.toString() == "tel:13800000001" })
        // a group row drills into its members and back
        click("张三")
        node("张三 的明细"); node("李四")
        click("返回汇总")
        gone("李四")
        // keyword narrows, no match shows the empty state
        compose.onNode(hasSetTextAction()).performTextInput("配偶")
        gone("张三"); node("与户主关系 配偶", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("不存在")
        node("没有找到匹配的记录")
        click("清空")
        node("张三")
        // the status chip shows its default, a choice narrows the list and shows on the chip; badges
        click("状态 正常")
        click("迁出")
        node("状态 迁出"); node("王五"); node("迁出"); gone("张三")
        click("状态 迁出")
        click("正常")
        node("张三")
        // the age dialog filters by a typed range
        click("年龄")
        compose.onNodeWithText("从（岁）").performTextInput("40")
        compose.onNodeWithText("到（岁）").performTextInput("5x0")
        click("应用")
        node("年龄 40-50"); gone("张三"); node("与户主关系 配偶", substring = true)
    }

    @Test
    fun pagesThroughAModuleWithoutGroupViewAndOpensTheEditor() {
        seed {
            for (i in 1..21) save("party", mapOf("name" to "党员%02d".format(i), "id_card" to "1101011990010100%02d".format(i),
                "party_type" to "正式党员"))
        }
        launch()
        click("党员名册")
        node("党员21"); node("共 21 条"); node("第 1 / 2 页"); node("党员类别 正式党员", substring = true)
        click("下一页")
        node("第 2 / 2 页"); node("党员01"); gone("党员21")
        click("上一页")
        node("党员21")
        click("新增")
        node("新增党员名册")
    }
}
