/*
 * Shows one record of a module. It loads the schema, the record and its photo list through
 * vm.repo, each in its own LaunchedEffect, so bumping the reload or photosVer counter refetches
 * only that part. Camera and gallery images both go through the local upload function, which
 * compresses and uploads them one by one and then bumps photosVer. A single err state feeds the
 * full-screen failure, the line at the bottom of the list and the camera helper. The camera path
 * needs 拍照留档 to store a temporary URI in cameraUriState before the camera opens, because the
 * result callback reads that URI and clears it.
 */
package com.drabevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.GroupField
import com.drabevio.app.data.ModuleMeta
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.PhotoItem
import com.drabevio.app.data.PhotoPicker
import com.drabevio.app.data.optStr
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * 记录详情页：基本信息（按 schema 分组逐项展示）+ 留档照片网格 + 上传 + 大图查看 + 删除。
 * 系统管理员、超级管理员可删除记录/照片。
 */
@Composable
fun DetailScreen(
    vm: AppViewModel,
    module: String,
    id: Int,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onOpenHousehold: (householdId: String) -> Unit,
    onDeleted: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Gives the icon and tint used for the basic-info card header.
    val ui = moduleUi(module)

    var meta by remember { mutableStateOf<ModuleMeta?>(null) }
    var rec by remember { mutableStateOf<JsonObject?>(null) }
    // Kept as a MutableState object, not only delegated, so 拍照留档 can write camera errors into the
    // same message this screen shows.
    val errState = remember { mutableStateOf("") }
    var err by errState
    // Only the retry in CwFail increments this counter, and it is a key of the record effect, so
    // each increment refetches the record.
    var reload by remember { mutableStateOf(0) }
    var askDelete by remember { mutableStateOf(false) }

    var photos by remember { mutableStateOf<List<PhotoItem>>(emptyList()) }
    // Bumped after a successful upload or photo delete; as a key of the photo-list effect it
    // forces a refetch.
    var photosVer by remember { mutableStateOf(0) }
    var uploading by remember { mutableStateOf(false) }
    var uploadMsg by remember { mutableStateOf("") }
    // -1 means the full-size viewer is closed; any other value is an index into photos.
    var viewerIndex by remember { mutableStateOf(-1) }
    // A non-null value opens the photo-delete confirmation for that item.
    var photoToDelete by remember { mutableStateOf<PhotoItem?>(null) }
    // Saved with the screen's state, so a photo taken while the activity is recreated still finds
    // its file.
    val cameraUriState = rememberSaveable { mutableStateOf<Uri?>(null) }
    var cameraUri by cameraUriState

    // Decides whether the record delete button and the per-photo delete actions are offered.
    val canDelete = vm.adminRole == ROLE_SYSTEM || vm.adminRole == ROLE_SUPER

    // schema 与主体一次性加载
    LaunchedEffect(module) {
        // Keyed only on module. A failure other than unauthorized is dropped and meta stays null,
        // so the info card falls back to listing every non-blank record key with its raw key as
        // the label.
        when (val r = vm.repo.schema(module)) {
            is Outcome.Ok -> meta = r.value
            is Outcome.Fail -> if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
        }
    }
    // On failure rec keeps its previous value. If it was never loaded, the error message switches
    // the body to the full failure screen.
    LaunchedEffect(module, id, reload) {
        when (val r = vm.repo.get(module, id)) {
            is Outcome.Ok -> rec = r.value
            is Outcome.Fail -> { err = r.message; if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
    }
    // Writes failures into the same err as the record fetch. The retry button bumps only reload,
    // so it does not rerun this effect.
    LaunchedEffect(module, id, photosVer) {
        when (val r = vm.repo.photoList(module, id)) {
            is Outcome.Ok -> photos = r.value
            is Outcome.Fail -> { err = r.message; if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
    }
    // 照片被删空后自动关掉大图查看
    LaunchedEffect(photos) { if (photos.isEmpty()) viewerIndex = -1 }

    // 压缩 + 上传一组照片（拍照 / 相册都走这里）
    fun upload(uris: List<Uri>) {
        // An empty selection returns before any state changes, so the button never flickers into
        // the uploading state.
        if (uris.isEmpty()) return
        // All URIs are handled in one coroutine, one after another, so the progress text counts up
        // in order and the server sees one upload at a time.
        scope.launch {
            uploading = true
            // Clearing err first means a blank err at the end shows that no server call failed.
            err = ""
            var ok = 0
            var fail = 0
            // Only URIs that uploaded successfully are collected here for cleanup afterwards;
            // failed ones are left in place.
            val shot = mutableListOf<Uri>()
            uris.forEachIndexed { i, u ->
                uploadMsg = if (uris.size > 1) "上传中 ${i + 1}/${uris.size}" else "上传中…"
                // A null result counts as a failure but sets no message, so if nothing else fails
                // the generic text below is used.
                val bytes = PhotoPicker.compress(ctx, u)
                if (bytes == null) {
                    fail++
                } else {
                    when (val r = vm.repo.photoUpload(module, id, bytes, photoTag(module))) {
                        is Outcome.Ok -> { ok++; shot.add(u) }
                        is Outcome.Fail -> {
                            fail++
                            err = r.message
                            if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
                        }
                    }
                }
            }
            uploadMsg = ""
            // One bump after the loop refetches the list once, even when only some photos made it.
            if (ok > 0) photosVer++
            if (fail > 0) {
                // With ok=2 and fail=1 the count message replaces any server message. With ok=0
                // the last server message is kept, or the generic text if there was none, for
                // example when every compression failed.
                err = if (ok > 0) "有 ${ok} 张已上传，${fail} 张没传上去，请重试"
                else err.ifBlank { "照片没有上传成功，请重试" }
            }
            // uploadMsg was cleared before this, so the progress bar and counter text disappear
            // together with the disabled state.
            uploading = false
            // 已上传的照片缓存不再需要，清掉免得占手机空间
            shot.forEach { PhotoPicker.cleanup(ctx, it) }
        }
    }

    // 拍照：系统相机写到临时文件 uri，回来后上传
    val takePic = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val u = cameraUri
        // Cleared before any check so a later callback can never pick up a stale file.
        cameraUri = null
        if (u == null) return@rememberLauncherForActivityResult
        // The file's content decides this, not the success flag, so a photo that was written is
        // uploaded even if the camera reports failure. Otherwise the message depends on the flag,
        // and the empty temporary file is removed.
        if (PhotoPicker.hasContent(ctx, u)) {
            upload(listOf(u))
        } else {
            err = if (success) "照片没有保存下来，请重试"
            else "相机没有返回照片，请重试（或改用「相册」选图）"
            PhotoPicker.cleanup(ctx, u)
        }
    }
    // 相册：可多选
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) upload(uris)
    }

    // Binds the shared helper to this screen's launcher and states so the menu item needs no
    // arguments.
    fun takePhoto() = 拍照留档(ctx, takePic, errState, cameraUriState)

    // Uses the record's name when it is non-blank, otherwise the schema label, otherwise "详情". The
    // same value is quoted in the delete-record dialog.
    val title = rec?.optStr("name")?.takeIf { it.isNotBlank() } ?: meta?.label ?: "详情"

    Scaffold(
        topBar = {
            CwTopBar(title = title, onBack = onBack) {
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "编辑") }
                if (canDelete) {
                    IconButton(onClick = { askDelete = true }) { Icon(Icons.Filled.Delete, contentDescription = "删除") }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        when {
            // The full error screen is only used while the record has never loaded; retry clears the
            // error and bumps reload, which re-runs the record effect. Once loaded, errors show as a
            // line at the bottom of the list.
            err.isNotEmpty() && rec == null -> CwFail(err) { err = ""; reload++ }
            // No error and no record yet means the first fetch is still running.
            rec == null -> CwLoading()
            else -> {
                // The earlier branches only reach this point when rec is non-null. Copying it into
                // r gives the whole list and its lambdas one snapshot.
                val r = rec!!
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(pad),
                    contentPadding = PaddingValues(
                        start = CwStyle.页边距,
                        top = CwStyle.页边距,
                        end = CwStyle.页边距,
                        bottom = 40.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(CwStyle.卡间距),
                ) {
                    // —— 基本信息 ——
                    item {
                        // Each schema group prints its name and then only those fields that are
                        // not ignored and have a non-blank value, so a group with no filled fields
                        // still shows its header.
                        SectionCard(icon = ui.icon, title = "基本信息", iconTint = ui.color) {
                            meta?.groups?.forEach { g ->
                                Text(g.name, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
                                g.fields.filter { it.key !in 忽略字段 }
                                    .filter { f -> r.optStr(f.key).isNotBlank() }
                                    .forEach { f ->
                                    KV(CwFmt.fieldLabel(f.key, meta), CwFmt.displayValue(r, f, meta))
                                }
                            }
                            // 没归进任何分组的字段，统一列出
                            val knownKeys = 忽略字段 +
                                (meta?.groups?.flatMap { g -> g.fields.map { it.key } } ?: emptyList())
                            // knownKeys makes each record key appear once, either in its group or
                            // in this trailing list. Values here are shown raw, without the schema
                            // formatting that displayValue applies.
                            r.keys.filter { it !in knownKeys }
                                .filter { k -> r.optStr(k).isNotBlank() }
                                .forEach { k -> KV(CwFmt.fieldLabel(k, meta), r.optStr(k)) }
                            // 所属户：跳到对应户的详情
                            val householdId = r.optStr("household_id")
                            // The link appears only when the record carries a non-blank
                            // household_id, which is passed unchanged to the navigation callback.
                            if (!householdId.isNullOrBlank()) {
                                TextButton(onClick = { onOpenHousehold(householdId) }) { Text("查看所属户") }
                            }
                        }
                    }
                    // —— 留档照片 ——
                    item {
                        // Remembered inside this lazy item, so the menu's open state belongs to
                        // the photo card.
                        var photoSourceMenu by remember { mutableStateOf(false) }
                        SectionCard(
                            icon = Icons.Filled.PhotoLibrary, title = "留档照片",
                            iconTint = MaterialTheme.colorScheme.primary,
                        ) {
                            Box {
                                // Disabled during an upload so a second batch cannot start
                                // alongside the first. Meanwhile the label shows the progress text
                                // in place of "添加照片".
                                AppButton(
                                    onClick = { photoSourceMenu = true },
                                    enabled = !uploading,
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Icon(Icons.Filled.Add, null)
                                    Spacer(Modifier.width(6.dp)); Text(if (uploading) uploadMsg else "添加照片")
                                }
                                DropdownMenu(expanded = photoSourceMenu, onDismissRequest = { photoSourceMenu = false }) {
                                    DropdownMenuItem(
                                        text = { Text("拍照（立即上传到服务器）") },
                                        onClick = {
                                            photoSourceMenu = false
                                            takePhoto()
                                        },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("从相册选图（可多选）") },
                                        onClick = { photoSourceMenu = false; pickImages.launch("image/*") },
                                    )
                                }
                            }
                            // An indeterminate bar shows only while an upload is active and has a
                            // message to show.
                            if (uploading && uploadMsg.isNotEmpty()) {
                                Spacer(Modifier.height(6.dp))
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)),
                                    color = MaterialTheme.colorScheme.primary,
                                    trackColor = CwStyle.茶雾,
                                )
                            }
                            if (photos.isEmpty()) {
                                EmptyHint(
                                    "暂无留档照片",
                                    "点上方「添加照片」，从相册选图或直接拍照留档",
                                )
                            } else {
                                // When canDelete is false, onDelete is null, which PhotoGrid
                                // passes on so thumbnails get no delete action.
                                PhotoGrid(
                                    vm = vm, photos = photos,
                                    onTile = { i -> viewerIndex = i },
                                    onDelete = if (canDelete) { p -> photoToDelete = p } else null,
                                )
                            }
                        }
                    }
                    // —— 记录编号 ——
                    item {
                        Text(
                            "${meta?.label ?: "详情"} · 编号 ${r.optStr("id")}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // —— 错误提示（详情已加载时）——
                    if (err.isNotEmpty()) {
                        item {
                            Text(err, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    // —— 大图查看（左右滑动）——
    if (viewerIndex >= 0 && photos.isNotEmpty()) {
        // Drawn after the Scaffold so it covers the screen. Closing it sets the index back to -1,
        // and its delete action opens the same confirmation dialog as the grid.
        CwPhotoViewer(
            vm = vm, photos = photos, index = viewerIndex,
            canDelete = canDelete,
            onClose = { viewerIndex = -1 },
            onDelete = { photoToDelete = it },
        )
    }
    // —— 删照片确认 ——
    photoToDelete?.let { p ->
        CwConfirmDialog(
            title = "删除这张照片",
            message = "删除后无法恢复。确定要删掉这张留档照片吗？",
            confirmText = "删除", danger = true,
            onConfirm = {
                val pid = p.id
                photoToDelete = null
                scope.launch {
                    // The id is captured and the dialog is closed before the request, so the
                    // dialog goes away at once. Success bumps photosVer to refetch the list, and
                    // the effect above closes the viewer if the list becomes empty.
                    when (val r = vm.repo.photoDelete(pid)) {
                        is Outcome.Ok -> photosVer++
                        is Outcome.Fail -> {
                            err = r.message; if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
                        }
                    }
                }
            },
            onDismiss = { photoToDelete = null },
        )
    }
    // —— 删记录确认 ——
    if (askDelete) {
        // Falls back to "本名册" when the schema never loaded.
        val label = meta?.label ?: "本名册"
        CwConfirmDialog(
            title = "删除这条记录",
            message = "将删除「$title」在${label}里的记录，删除后无法恢复，请确认。",
            confirmText = "删除", danger = true,
            onConfirm = {
                askDelete = false
                scope.launch {
                    // On success the caller's onDeleted handles leaving the screen. On failure the
                    // message shows as the bottom line of the already-loaded record.
                    when (val r = vm.repo.remove(module, id)) {
                        is Outcome.Ok -> onDeleted()
                        is Outcome.Fail -> { err = r.message
                            if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
                    }
                }
            },
            onDismiss = { askDelete = false },
        )
    }
}

/** 详情“基本信息”区跳过的元字段。 */
private val 忽略字段 = setOf("id", "site_id")

/** 各名册拍照上传时带的备注。 */
private fun photoTag(module: String): String = when (module) {
    "party" -> "党员材料"
    "retired" -> "退役军人材料"
    "disabled" -> "残疾证材料"
    "welfare" -> "保障材料"
    "villager" -> "户籍材料"
    else -> "材料"
}

// 先建好临时文件 uri，再交给系统相机
internal fun 拍照留档(
    ctx: Context,
    takePic: ManagedActivityResultLauncher<Uri, Boolean>,
    errState: MutableState<String>,
    cameraUriState: MutableState<Uri?>,
) {
    // The URI is stored before the launch because the result callback reads cameraUri to find the
    // file. If no file can be created, the error is set and the camera is never opened.
    var err by errState
    var cameraUri by cameraUriState
    val u = PhotoPicker.newCameraUri(ctx)
    if (u == null) {
        err = "无法创建图片临时文件，请检查手机存储空间"
        return
    }
    cameraUri = u
    takePic.launch(u)
}

/** 详情页字段的标题与显示值 */
private object CwFmt {
    /** 字段标题取 schema 里的标题，没有就显示字段名 */
    fun fieldLabel(key: String, meta: ModuleMeta?): String = meta?.titleMap?.get(key) ?: key

    /** 显示值同编辑页的输入框 */
    fun displayValue(r: JsonObject, f: GroupField, meta: ModuleMeta?): String {
        // When the schema defines the field, the value goes through 显示文字 for display; otherwise
        // the raw string is shown.
        val v = r.optStr(f.key)
        return meta?.fieldOf(f.key)?.let { 显示文字(it, v) } ?: v
    }
}

/** 详情页的一块：带图标的标题，下面是内容 */
@Composable
private fun SectionCard(
    icon: ImageVector,
    title: String,
    iconTint: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Puts a fixed header row (20dp icon, bold title) above the caller's content, with 8dp between
    // all children.
    CwCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            }
            content()
        }
    }
}

/** 一行“标题：值” */
@Composable
private fun KV(label: String, value: String) {
    // The label has a fixed 96dp width so values line up in one column; the value takes the rest
    // of the row through weight.
    Row(Modifier.fillMaxWidth()) {
        Text(
            label, modifier = Modifier.width(96.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A Material Button that uses the app's CwStyle.中圆角 corner shape.
 */
@Composable
private fun AppButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Button(onClick = onClick, enabled = enabled, modifier = modifier, shape = CwStyle.中圆角, content = content)
}

/** 空列表时的两行提示 */
@Composable
private fun EmptyHint(title: String, hint: String) {
    // Centred in a full-width column with vertical padding, so the hint sits in the middle of the
    // card.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            hint, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
        )
    }
}

/** 照片小方块逐行排开；点开看大图，可删时带删除角标 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PhotoGrid(
    vm: AppViewModel,
    photos: List<PhotoItem>,
    onTile: (Int) -> Unit,
    onDelete: ((PhotoItem) -> Unit)?,
) {
    // FlowRow wraps thumbnails onto new rows as width runs out, spacing them 8dp in both
    // directions.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        photos.forEachIndexed { i, p ->
            key(p.id) {
                // key(p.id) keeps each thumbnail's state tied to its photo when items are removed.
                // The index i is what the viewer opens at, and onDelete is rebound to this p only
                // when it is non-null.
                CwPhotoThumb(vm, p, onClick = { onTile(i) }, onDelete = onDelete?.let { { it(p) } })
            }
        }
    }
}
