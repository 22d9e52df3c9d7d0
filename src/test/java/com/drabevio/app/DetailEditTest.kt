package com.drabevio.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.drabevio.app.data.Outcome
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailEditTest : AppTestBase() {
    /**
     * Its birth digits give 1990-03-07, and its 17th digit, 1, is odd, which the tests expect to
     * read as 男.
     */
    private val idCard = "110101199003074514"

    /**
     * The id 0 pair goes first, so a same-key pair in f would replace it. The cast fails the test
     * when the save is refused, and the Int returned is the new record's id.
     */
    private fun seed(module: String, vararg f: Pair<String, Any>): Int = runBlocking {
        (repo.save(module, mapOf<String, Any>("id" to 0) + f) as Outcome.Ok).value
    }

    /** The edit form's text field with this label, scrolled into view. */
    private fun field(label: String): SemanticsNodeInteraction {
        scrollTo(label)
        return compose.onNode(hasSetTextAction() and hasText(label))
    }

    private fun type(label: String, text: String) {
        field(label).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** The dialog's confirm button (the newest clickable node with this text). */
    private fun confirm(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        compose.waitForIdle()
    }

    /** From the main page, once its counts have loaded (they move the roster entries down). */
    private fun openRoster(label: String) {
        node("数据概览")
        click(label)
    }

    @Test
    fun addVillagerChecksRequiredFillsFromIdCardAndOpensDetail() {
        launch()
        openRoster("户籍名册")
        click("新增")
        node("新增户籍名册")
        type("姓名", "王五")
        // Fourteen digits are neither 15 nor 18, yet the missing 户号 is reported first. The length
        // error only shows once 户号 is filled.
        type("公民身份号码", idCard.take(14))
        click("保存")
        scrollTo("请填写「户号」")
        type("户号", "0007")
        click("保存")
        scrollTo("公民身份号码应为 15 位或 18 位")
        // Both refused saves left the villager roster empty.
        assertEquals(0, runBlocking { (repo.list("villager", 1, 20) as Outcome.Ok).value.count })

        // the 18-digit number fills gender and birth date
        type("公民身份号码", idCard)
        scrollTo("性别")
        node("男")
        node("1990-03-07")
        click("保存")
        // the new record's detail opens with what was typed and filled
        node("查看所属户")
        gone("新增户籍名册")
        node("王五")
        node("1990-03-07")
        node("0007")
        val rows = runBlocking { (repo.list("villager", 1, 20) as Outcome.Ok).value.items }
        // Gender filled from the ID number is stored, not only shown.
        assertEquals("男", rows.single()["gender"]!!.jsonPrimitive.content)
    }

    @Test
    fun idCardLooksThePersonUpInOtherRosters() {
        launch()
        // Saved after launch, these villager and retired records are what the lookups below find.
        seed("villager", "name" to "张三", "id_card" to idCard, "household_no" to "0001", "phone" to "13800000000",
            "village_group" to "二组")
        seed("retired", "name" to "张三", "id_card" to idCard)

        openRoster("党员名册")
        click("新增")
        node("新增党员名册")
        type("公民身份号码", "110101198001010023")
        // This number is absent from the villager roster but still fills 女, because its 17th
        // digit, 2, is even.
        node("户籍名册中没有这个身份证号", substring = true)
        node("女")

        type("公民身份号码", idCard)
        node("已从户籍名册调取信息")
        // The editable name field itself holds 张三, taken from the villager roster.
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("张三")).fetchSemanticsNodes().isNotEmpty())
        scrollTo("村民小组")
        node("二组")
        scrollTo("联系电话")
        node("13800000000")

        // the retired roster says when the person is already in it
        click("返回")
        // Two backs leave the form and then the party roster, returning to the main page.
        click("返回")
        openRoster("退役军人")
        click("新增")
        type("公民身份号码", idCard)
        // The retired record seeded above blocks a second entry with the same number.
        node("该身份证号已在退役军人名册中，不能重复登记")
    }

    @Test
    fun detailShowsSchemaGroupsAndEditChangesAValue() {
        launch()
        seed("party", "name" to "李四", "id_card" to idCard, "party_type" to "正式党员", "branch" to "第二党支部",
            "phone" to "13900000000")
        openRoster("党员名册")
        click("李四")
        // each field under its group, in the schema's order
        val y = listOf("基本信息", "联系电话", "党员信息", "所在支部", "其他", "更新时间")
            .map { node(it).fetchSemanticsNode().positionInRoot.y }
        // The positions must already run top-down in the listed order for the sorted copy to equal
        // them.
        assertEquals(y.sorted(), y)
        node("第二党支部")
        // Raw keys never show as text, and each key serves as its own assertion message.
        for (raw in listOf("age_text", "updated_at", "household_head")) assertTrue(raw,
            compose.onAllNodes(hasText(raw), true).fetchSemanticsNodes().isEmpty())

        click("编辑")
        node("修改党员名册")
        type("联系电话", "13911112222")
        click("保存")
        gone("修改党员名册")
        node("13911112222")
        // The old number must be gone from the detail as well.
        gone("13900000000")
    }

    @Test
    fun deleteAsksFirstAndTheListNoLongerHasIt() {
        launch()
        seed("party", "name" to "李四", "id_card" to idCard, "party_type" to "正式党员")
        seed("party", "name" to "赵六", "id_card" to "110101198001010023", "party_type" to "预备党员")
        openRoster("党员名册")
        scrollTo("李四")
        click("李四")
        click("删除")
        node("删除这条记录")
        // Opening the dialog alone changes nothing on the server.
        assertEquals(2, runBlocking { (repo.list("party", 1, 20) as Outcome.Ok).value.count })
        confirm("删除")
        node("赵六")
        gone("李四")
        assertEquals(1, runBlocking { (repo.list("party", 1, 20) as Outcome.Ok).value.count })
    }
}
