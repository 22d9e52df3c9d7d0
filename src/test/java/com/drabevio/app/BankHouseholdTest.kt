package com.drabevio.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Test
import org.robolectric.annotation.Config

// a tall screen keeps every list row composed
@Config(qualifiers = "h1200dp")
class BankHouseholdTest : AppTestBase() {
    @Test
    fun bankCardIsRefusedEmptySavedFromTheDictionaryAndCleared() {
        seed {
            dictSave(mapOf("dict_type" to "bank", "dict_name" to "测试村镇银行", "sort_order" to 9))
            villager("张三", "1950-01-01", "H1", "relation" to "户主", "village_group" to "一组")
            villager("李四", "1980-01-01", "H2", "relation" to "户主")
        }
        launch()
        click("社保卡号")
        node("总人数"); node("0.0 %")
        click("张三")
        node("发卡银行")
        click("保存")
        // Saving with neither a number nor a bank is refused first. With only the number filled
        // in, the bank is then demanded.
        toast("请至少填写社保卡号或选择发卡银行")
        compose.onNode(hasSetTextAction()).performTextInput("621700001111")
        click("保存")
        toast("请选择开户银行")
        click("不指定")
        // The bank added by dictSave is chosen after tapping 不指定.
        click("测试村镇银行")
        click("保存")
        toast("社保卡信息已保存")
        // One of the two seeded villagers now has a card, so the rate reads 1 / 2 = 50.0 %.
        node("开户银行 测试村镇银行 · 社保卡号 621700001111"); node("50.0 %")
        click("张三")
        click("清除社保卡信息")
        node("清空社保卡信息")
        click("清空")
        toast("已清空该村民的社保卡信息")
        // Once cleared, both rows read 未登记社保卡 again, so exactly two such nodes are awaited.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("未登记社保卡")).fetchSemanticsNodes().size == 2 }
        node("0.0 %")
    }

    @Test
    fun householdOpensFromAVillagerCardWithMembersAndAlbum() {
        // the number goes through the navigation route and must come back unchanged
        val no = "A/1 #2?%20户"
        // An 8x8 RGB JPEG encoded in memory serves as every upload's bytes.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        seed {
            val a = villager("张三", "1950-01-01", no, "relation" to "户主", "gender" to "男", "phone" to "13900000009")
            val b = villager("李四", "1980-01-01", no, "relation" to "配偶", "gender" to "女")
            photoUpload("villager", a, jpeg, "张三照片1")
            photoUpload("villager", a, jpeg, "张三照片2")
            photoUpload("villager", b, jpeg, "李四照片")
        }
        launch()
        click("查人")
        click("家庭户册")
        node(no)
        // the head's name stands on the summary card's 户主 row
        compose.waitUntil(10_000) {
            // The first 户主 node's top is compared with the top of each 张三 node, so the head's name
            // must share that row.
            val top = compose.onAllNodes(hasText("户主"), true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top
            compose.onAllNodes(hasText("张三"), true).fetchSemanticsNodes().any { it.boundsInRoot.top == top }
        }
        node("2 人（在册 2 人）"); node("13900000009")
        // Three photos are spread over the two members.
        node("3 张 · 2 人"); node("李四照片")
        // the viewer opens at the photo tapped, and deletes that one
        click("张三照片2")
        // The viewer's counter reads 2 / 2 for the photo tapped.
        node("2 / 2")
        click("删除")
        node("删除这张照片")
        // The dialog's confirm is the last 删除 node, which comes after the viewer's own button.
        compose.onAllNodes(hasText("删除"), true).onLast().performClick()
        node("2 张 · 2 人"); node("张三照片1")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("张三照片2"), true).fetchSemanticsNodes().isEmpty() }
        click("李四")
        // The member's ID number is matched as part of a longer text.
        node("110101198001010011", substring = true)
    }
}
