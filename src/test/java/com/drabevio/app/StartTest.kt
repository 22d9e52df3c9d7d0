package com.drabevio.app

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun firstStartOpensSetup() {
        launch(address = false, login = false)
        node("系统地址")
        node("连接并继续")
        // the README's start command runs this test: it prints what the first screen shows
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }

    @Test
    fun storedAddressWithoutTokenOpensLogin() {
        launch(login = false)
        node("记住密码")
    }

    @Test
    fun loggedInStartOpensMain() {
        launch()
        node("我的")
    }
}
