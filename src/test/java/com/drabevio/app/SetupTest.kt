/*
 * Walks the first-run setup screen: typing a server address, connecting and going on to login. It
 * also covers addresses that are refused and a server that demands a minimum app version.
 */
package com.drabevio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTest : AppTestBase() {
    /**
     * Replaces the whole content of the editable node that carries the text 系统地址.
     */
    private fun address(text: String) = compose.onNode(hasSetTextAction() and hasText("系统地址")).performTextReplacement(text)

    @Test
    fun setupChecksTheServerAndContinuesToLogin() {
        launch(address = false, login = false)
        node("连接并继续")
        // no stored address: no way past the test
        assertTrue(compose.onAllNodes(hasText("跳过测试，直接登录")).fetchSemanticsNodes().isEmpty())
        // Spaces and a trailing slash are typed on purpose: the stored base URL must still come
        // out exactly as server.baseUrl.
        address("  ${server.baseUrl}/ ")
        click("连接并继续")
        node("已连接：主站")
        node("1.0-standin")
        node("记住密码")
        node(server.baseUrl)
        assertEquals(server.baseUrl, runBlocking { store.currentBaseUrl() })
    }

    @Test
    fun setupRefusesBadAddressesAndTooOldAppUnlessSkipped() {
        launch(login = false)
        click("更换服务器")
        address("localhost")
        click("连接并继续")
        node("地址看起来不对", substring = true)
        address("http://127.0.0.1:1")
        click("连接并继续")
        node("连不上服务器", substring = true)
        // A forced minimum of 1.6.7, above the app's 1.6.6, stops the connect step but still
        // offers the skip button.
        serverSettings("app_force_update" to "1", "min_app_version" to "1.6.7")
        address(server.baseUrl)
        click("连接并继续")
        node("服务端要求升级 App 到 1.6.7 或更高版本")
        node("已连接：主站")
        click("跳过测试，直接登录")
        node("记住密码")
        // a minimum equal to the app's own version lets it through
        click("更换服务器")
        serverSettings("min_app_version" to "1.6.6")
        click("连接并继续")
        node("记住密码")
    }
}
