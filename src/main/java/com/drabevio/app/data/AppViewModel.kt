/*
 * Keeps the signed-in admin's session and identity as Compose state for the UI. The values are
 * loaded once from Store at startup and written back through Store when they change. Store, Api
 * and Repo are built in a chain, so all three share one Store instance. Until ready turns true,
 * every text field still holds an empty string.
 */
package com.drabevio.app.data

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Session and identity as Compose state, mirrored from Store. Setters are private so each change
 * goes through a method; those that change the session or identity also write Store, while ready
 * and sessionExpired live in memory only.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val store = Store(app)
    private val api = Api(store)
    /**
     * Repo gets the same Api and Store that this view model uses.
     */
    val repo = Repo(api, store, app)

    var ready by mutableStateOf(false)
        private set
    var baseUrl by mutableStateOf("")
        private set
    var token by mutableStateOf("")
        private set
    var adminName by mutableStateOf("")
        private set
    var adminRole by mutableStateOf("")
        private set
    var adminDuty by mutableStateOf("")
        private set
    var siteName by mutableStateOf("")
        private set
    var sessionExpired by mutableStateOf(false)
        private set

    /**
     * Becomes false as soon as saveBaseUrl or logout clears the token.
     */
    val loggedIn: Boolean get() = token.isNotEmpty()

    init {
        // Each first() reads one stored value without collecting, so later Store writes reach
        // these fields only through refreshIdentity or the setters. Setting ready last means that
        // true implies all six values have loaded.
        viewModelScope.launch {
            baseUrl = store.baseUrl.first()
            token = store.token.first()
            adminName = store.adminName.first()
            adminRole = store.adminRole.first()
            adminDuty = store.adminDuty.first()
            siteName = store.siteName.first()
            ready = true
        }
    }

    suspend fun saveBaseUrl(raw: String) {
        val normalized = ServerUrl.normalize(raw)
        // The comparison uses the normalized URL, so raw inputs that normalize to the current URL
        // keep the session.
        val changed = normalized != baseUrl
        store.saveBaseUrl(normalized)
        baseUrl = normalized
        // A session belongs to the old server, so switching servers drops it.
        if (changed && token.isNotEmpty()) {
            store.clearToken()
            token = ""
            sessionExpired = false
        }
    }

    /**
     * A missing admin or site is stored as empty strings. Resetting sessionExpired clears an
     * expired flag once the user logs in again.
     */
    suspend fun onLoggedIn(result: LoginResult) {
        val admin = result.admin
        val name = admin?.realname.orEmpty()
        val role = admin?.role.orEmpty()
        val duty = admin?.duty.orEmpty()
        val site = result.site?.name.orEmpty()
        store.saveLogin(result.token, name, role, site, duty)
        token = result.token
        adminName = name
        adminRole = role
        adminDuty = duty
        siteName = site
        sessionExpired = false
    }

    /**
     * Rereads the identity and token from Store, leaving ready and sessionExpired untouched.
     */
    suspend fun refreshIdentity() {
        adminName = store.adminName.first()
        adminRole = store.adminRole.first()
        adminDuty = store.adminDuty.first()
        siteName = store.siteName.first()
        token = store.token.first()
    }

    suspend fun updateSiteName(name: String) {
        store.saveSiteName(name)
        siteName = name
    }

    /** 服务器上切换站点，成功后记下站点名 */
    suspend fun switchSite(site: SiteBrief): Outcome<Boolean> =
        repo.switchSite(site.id).also { if (it is Outcome.Ok) updateSiteName(site.name) }

    suspend fun updateAdmin(name: String, role: String, duty: String? = null) {
        store.saveAdmin(name, role, duty)
        adminName = name
        adminRole = role
        // A null duty leaves the in-memory duty as it was.
        if (duty != null) adminDuty = duty
    }

    suspend fun rememberedAccount(): Pair<String, String> {
        // The first value is the username and the second is the password.
        return store.currentSavedUsername() to store.currentSavedPassword()
    }

    suspend fun saveRemembered(username: String, password: String, rememberPassword: Boolean) {
        store.saveRemembered(username, password, rememberPassword)
    }

    /**
     * A non-suspending form of saveRemembered; the caller returns before the write finishes.
     */
    fun rememberAccount(username: String, password: String, rememberPassword: Boolean) {
        viewModelScope.launch {
            store.saveRemembered(username, password, rememberPassword)
        }
    }

    suspend fun logout() {
        // A failing server logout is swallowed, so the local token is still cleared.
        runCatching { repo.logout() }
        store.clearToken()
        token = ""
        sessionExpired = false
    }

    /**
     * Only logout, onLoggedIn, saveBaseUrl or clearSessionExpired reset this flag.
     */
    fun markSessionExpired() { sessionExpired = true }
    fun clearSessionExpired() { sessionExpired = false }
}
