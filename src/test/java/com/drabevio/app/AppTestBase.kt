package com.drabevio.app

import android.app.Application
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drabevio.app.data.Api
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.Repo
import com.drabevio.app.data.Store
import com.drabevio.stub.StandInServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Starts the stand-in server, seeds the app's stored settings as setup and login leave them, runs MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: StandInServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store by lazy { Store(app) }
    val repo by lazy { Repo(Api(store), store, app) }

    @Before
    fun startServer() {
        server = StandInServer(0).start()
    }

    @After
    fun stopAll() {
        scenario?.close()
        server.stop()
    }

    /** address: store the server's address; login: sign in as [user] through Repo.login and store the session. */
    fun launch(address: Boolean = true, login: Boolean = true, user: String = StandInServer.ADMIN_USER,
               password: String = StandInServer.ADMIN_PASSWORD) {
        runBlocking {
            store.clearToken()
            store.saveRemembered("", "", false)
            store.saveBaseUrl(if (address) server.baseUrl else "")
            if (login) {
                val r = repo.login(user, password) as Outcome.Ok
                store.saveLogin(r.value.token, r.value.admin?.realname.orEmpty(), r.value.admin?.role.orEmpty(),
                    r.value.site?.name.orEmpty(), r.value.admin?.duty.orEmpty())
            }
        }
        scenario = onDeviceRecomposer { ActivityScenario.launch(MainActivity::class.java) }
    }

    fun relaunch() {
        scenario?.close()
        scenario = onDeviceRecomposer { ActivityScenario.launch(MainActivity::class.java) }
    }

    /**
     * Starts an activity whose window composes as on a device: on the main thread's dispatcher and
     * frame clock (with infinite animations off, as the rule has them). Under the rule's own
     * recomposer a screen's coroutine went on, after a Repo or DataStore call, on that call's
     * background thread, where a toast or a navigation fails.
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun <T> onDeviceRecomposer(start: () -> T): T =
        WindowRecomposerPolicy.withFactory({ it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }, start)

    @OptIn(ExperimentalComposeUiApi::class)
    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite animations")
    }

    /** Waits until a node with this text (or content description) shows, and returns the first. */
    fun node(text: String, substring: Boolean = false, timeout: Long = 20_000): SemanticsNodeInteraction {
        val matcher = hasText(text, substring = substring) or hasContentDescription(text, substring = substring)
        try {
            compose.waitUntil(timeout) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            println("no '$text' in:\n" + compose.onRoot(useUnmergedTree = true).printToString()); throw e
        }
        return compose.onAllNodes(matcher, useUnmergedTree = true).onFirst()
    }

    fun click(text: String, substring: Boolean = false) {
        node(text, substring).performClick()
        compose.waitForIdle()
    }

    fun gone(text: String, substring: Boolean = false, timeout: Long = 20_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the screen's lazy list, once it shows, until the node with exactly this text (or description) is in view. */
    fun scrollTo(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text) or hasContentDescription(text))
        compose.waitForIdle()
    }

    /** Idles first: the screens' coroutines run on the main looper, which waitUntil alone doesn't run. */
    fun lastToast(): String? {
        compose.waitForIdle()
        return ShadowToast.getTextOfLatestToast()
    }
}
