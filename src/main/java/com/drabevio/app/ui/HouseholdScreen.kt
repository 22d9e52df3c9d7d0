/*
 * Shows one household's members and archived photos. A single effect fetches the members and then
 * the album for the household number, and the list builds an info card, member cards and photo
 * rows from that state. Loading, error and a reload counter are shared state: bumping the counter
 * reruns the fetch, and an error replaces the screen when no members are loaded or shows as a
 * toast otherwise. Deleting a photo goes from the full-screen viewer through a confirm dialog. It
 * is offered only to two admin roles, and both overlays close before the delete starts.
 */
package com.drabevio.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.PhotoHousehold
import com.drabevio.app.data.PhotoItem
import com.drabevio.app.data.optStr
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** 户号进出导航路由 "household/{no}"：'/'、空格、'#'、'?'、中文都原样往返。 */
fun householdRoute(no: String): String = Uri.encode(no)

/**
 * Hands the route argument back unchanged; no decoding is done here.
 */
fun householdFromRoute(arg: String): String = arg

/**
 * 家庭户册：本户概况、成员（点开看该村民档案）和本户留档照片（大图查看、删除）。
 */
@Composable
fun HouseholdScreen(vm: AppViewModel, householdNo: String, onBack: () -> Unit, onOpenVillager: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val members = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val album = remember { mutableStateOf<PhotoHousehold?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Reload counter: any increment changes the effect key below and reruns both fetches, and the
    // retry button bumps it.
    val reload = remember { mutableStateOf(0) }
    val viewer = remember { mutableStateOf<Pair<List<PhotoItem>, Int>?>(null) }  // 正在看的照片
    val pendingDelete = remember { mutableStateOf<PhotoItem?>(null) }             // 待确认删除的照片
    // Deleting is offered only when the admin role equals one of these two role constants.
    val canDelete = vm.adminRole == ROLE_SYSTEM || vm.adminRole == ROLE_SUPER

    // Keyed on the reload counter, so a deleted photo refetches members and album together.
    LaunchedEffect(householdNo, householdReload(reload)) {
        // Both fetches run in sequence, and a failed members fetch does not stop the album fetch.
        // When both fail, the album message overwrites the members one. An unauthorized code from
        // either call also marks the session expired.
        loading.value = true
        // Clearing the old error first lets a retry that succeeds leave the fail view.
        setHouseholdError(error, null)
        when (val r = vm.repo.householdMembers(householdNo)) {
            is Outcome.Ok -> members.value = r.value
            is Outcome.Fail -> { setHouseholdError(error, r.message); if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
        when (val r = vm.repo.photoHousehold(householdNo)) {
            is Outcome.Ok -> album.value = r.value
            is Outcome.Fail -> { setHouseholdError(error, r.message); if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
        loading.value = false
    }
    // A failure while the members are on screen (the album, a delete) comes up as a toast.
    LaunchedEffect(error.value) {
        val msg = error.value
        // With no members loaded, the fail view shows the message instead, so it is not also
        // toasted.
        if (msg != null && members.value.isNotEmpty()) 提示(context, msg, err = true)
    }

    // The head is the first member whose relation is "户主"; it stays null when none is listed.
    val head = members.value.firstOrNull { optStr(it, "relation") == "户主" }

    Scaffold(
        topBar = { CwTopBar("家庭户册", onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        val msg = error.value
        when {
            // The spinner replaces the screen only while no members are loaded, so a reload with
            // members on screen keeps the list visible.
            loading.value && members.value.isEmpty() -> CwLoading()
            // Retry bumps the reload counter, which reruns the fetch effect.
            msg != null && members.value.isEmpty() -> CwFail(msg, onRetry = { reload.value++ })
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(CwStyle.页边距),
                verticalArrangement = Arrangement.spacedBy(CwStyle.卡间距),
            ) {
                item {
                    // The album's member count falls back to 0 while the album is not loaded or
                    // its fetch failed.
                    CwCard { HouseholdInfoContent(householdNo, head, album.value?.members ?: 0, context, loading, members)() }
                }
                item { CwSectionTitle("家庭成员") }
                items(
                    count = members.value.size,
                    itemContent = MemberItemContent(members.value) { m -> MemberOpenAction(onOpenVillager, m)() },
                )
                // Photo rows appear only once the album has loaded, and each row is handed the
                // viewer state along with the photo list and its index.
                album.value?.let { h ->
                    item { PhotoSectionContent(h)(this) }
                    items(count = h.people.size) { index -> HouseholdItemContent(h.people, vm, viewer)(this, index) }
                }
            }
        }
    }

    // The viewer draws over the scaffold while a photo list and start index are set, and delete
    // requests only fill the pending-delete state rather than deleting at once.
    viewer.value?.let { (photos, index) ->
        CwPhotoViewer(
            vm = vm, photos = photos, index = index,
            canDelete = canDelete,
            onClose = { viewer.value = null },
            onDelete = { pendingDelete.value = it },
        )
    }
    // Dismissing only clears the pending photo, so the viewer stays open on it.
    pendingDelete.value?.let { p ->
        CwConfirmDialog(
            title = "删除这张照片",
            message = "删除后无法恢复。确定要删掉这张留档照片吗？",
            confirmText = "删除", danger = true,
            onConfirm = {
                // The viewer closes with the dialog; a successful delete refetches the album.
                pendingDelete.value = null
                viewer.value = null
                scope.launch { deleteHouseholdPhoto(vm, p, reload, error) }
            },
            onDismiss = { pendingDelete.value = null },
        )
    }
}

/** 户内一名成员：姓名、与户主关系、性别年龄与电话；点卡片打开。 */
@Composable
internal fun HouseholdMemberCard(member: JsonObject, onClick: () -> Unit) {
    val name = optStr(member, "name").ifBlank { "（未填姓名）" }
    val relation = optStr(member, "relation")
    // Blank parts are dropped, so "男 · 45岁 · 138…" never starts or ends with a separator.
    val line = listOf(optStr(member, "gender"), optStr(member, "age_text"), optStr(member, "phone"))
        .filter { it.isNotBlank() }.joinToString(" · ")
    CwCard(innerPadding = 12, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // The relation badge is shown only when the relation field is non-blank.
                    if (relation.isNotBlank()) {
                        Spacer(Modifier.padding(start = 5.dp))
                        CwBadge(relation, MaterialTheme.colorScheme.primary)
                    }
                }
                if (line.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            ChevronRight(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
        }
    }
}

/**
 * Reading the counter here, during composition, is what makes the effect key change when it is
 * bumped.
 */
internal fun householdReload(reload: MutableState<Int>): Int = reload.value

internal fun setHouseholdReload(reload: MutableState<Int>, value: Int) { reload.value = value }

internal fun setHouseholdError(error: MutableState<String?>, message: String?) { error.value = message }
