package com.drabevio.app

import android.app.Application
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.drabevio.app.data.Api
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.Repo
import com.drabevio.app.data.Store
import com.drabevio.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Under the compose test rule a screen's coroutine goes on, after a request, on the I/O thread the
 * request returned on (on a device it is back on the main thread): a toast made there gets the main
 * Looper, and the navigation that follows passes the lifecycle's main-thread check (see startServer).
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.getMainLooper()
}

/** Starts the stand-in server, seeds the app's stored settings as setup and login leave them, runs MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: StandInServer
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store by lazy { Store(app) }
    val repo by lazy { Repo(Api(store), store, app) }

    @Before
    fun startServer() {
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() = true
        })
        server = StandInServer(0).start()
    }

    @After
    fun stopAll() {
        scenario?.close()
        server.stop()
        ArchTaskExecutor.getInstance().setDelegate(null)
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
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // main's home moves down once its statistics are in: let it settle before anything is tapped
        if (login) node("数据概览")
    }

    /** The activity on screen now (a new one after the scenario recreates it). */
    fun resumed() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity

    fun relaunch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until a node with this text (or content description) shows, and returns the first (or last). */
    fun node(text: String, substring: Boolean = false, timeout: Long = 20_000, last: Boolean = false): SemanticsNodeInteraction {
        val matcher = hasText(text, substring = substring) or hasContentDescription(text, substring = substring)
        try {
            compose.waitUntil(timeout) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            println("no '$text' in:\n" + compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)); throw e
        }
        val all = compose.onAllNodes(matcher, useUnmergedTree = true)
        return if (last) all.onLast() else all.onFirst()
    }

    /** Scrolls the first (or last) such node into view where it lies in a scrolling column, then clicks it. */
    fun click(text: String, substring: Boolean = false, last: Boolean = false) {
        val n = node(text, substring, last = last)
        runCatching { n.performScrollTo() }
        n.performClick()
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

    /** Idles first, so a toast posted to the main looper has been made. */
    fun lastToast(): String? {
        compose.waitForIdle()
        return ShadowToast.getTextOfLatestToast()
    }
}
