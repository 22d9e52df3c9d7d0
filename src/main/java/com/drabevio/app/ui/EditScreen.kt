/*
 * Builds one Compose screen that both creates and edits a record of the given module, driven by a
 * field list fetched from the repository's schema call. All field values live as strings in one
 * snapshot map keyed by field name. Text inputs, the option dialog, the date dialog, the ID-number
 * effect and the registry lookup all write into that map. The save function reads the same map.
 * Typing an ID number fills gender and birth date from the number itself. Outside the villager
 * module, a debounced registry lookup also fills matching fields. Saving checks required fields
 * and ID length, then submits every schema field plus the id. Dates pass between text and picker
 * millis as UTC yyyy-MM-dd.
 */
package com.drabevio.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.FieldMeta
import com.drabevio.app.data.IdCardLocal
import com.drabevio.app.data.ModuleMeta
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.dateOnly

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

// 表里不显示的字段
private val 隐藏字段 = setOf("id", "site_id", "created_at", "updated_at", "age", "villager_id")

/** 新增/修改共用一页：字段清单来自 schema 端点；选项框点了弹选择，日期框点了开日历。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(vm: AppViewModel, module: String, id: Int, onDone: (Int) -> Unit) {
    // The scope is owned by the composition, so a save still running is cancelled if the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // An id of zero or below means a new record. The id is still sent in the payload, and the id
    // the server returns is passed to onDone.
    val isNew = id <= 0
    // 居民档案本身不调户籍，其余模块填身份证号时去户籍调取
    val 可调取户籍 = module != "villager"
    // The meta, error and saving states are kept as MutableState objects and not only delegated.
    // This is because 保存 runs outside this composable and must read and write the same state.
    val metaState = remember { mutableStateOf<ModuleMeta?>(null) }
    var meta: ModuleMeta? by metaState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var 提示 by remember { mutableStateOf("") }
    var 提示是错的 by remember { mutableStateOf(false) }
    var 已在册 by remember { mutableStateOf(false) }
    var 载入中 by remember { mutableStateOf(true) }
    val 保存中State = remember { mutableStateOf(false) }
    var 保存中 by 保存中State
    var 调取中 by remember { mutableStateOf(false) }
    // A snapshot map, so any write recomposes the inputs. Fields the server returned blank are
    // simply absent, which is why every reader uses orEmpty.
    val values = remember { mutableStateMapOf<String, String>() }
    // 选项框用弹出选择，日历框用日历，都弹在最上层
    var 选选项 by remember { mutableStateOf<FieldMeta?>(null) }
    // A non-null value means the option or date dialog is open for that field. Setting it back to
    // null closes the dialog.
    var 选日期 by remember { mutableStateOf<FieldMeta?>(null) }

    // 进页取字段清单；修改时再取本条已有的值
    LaunchedEffect(module, id) {
        // The schema and the record are fetched one after the other. A schema failure records the
        // error but does not skip the record fetch. An unauthorized code also marks the session as
        // expired.
        载入中 = true
        when (val r = vm.repo.schema(module)) {
            is Outcome.Ok -> meta = r.value
            is Outcome.Fail -> { error = r.message; if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
        if (!isNew) {
            when (val r = vm.repo.get(module, id)) {
                is Outcome.Ok -> {
                    // Only JSON primitives are kept, and JSON null (whose content is the text
                    // null) becomes empty. For example {"name":"Li","note":null,"tags":[1]} leaves
                    // only name in the map.
                    r.value.forEach { (k, el) ->
                        val v = (el as? JsonPrimitive)?.content?.takeIf { it != "null" }.orEmpty()
                        if (v.isNotBlank()) values[k] = v
                    }
                    // 出生日期框里只留日期一段
                    values["birth_date"] = dateOnly(values["birth_date"].orEmpty())
                }
                is Outcome.Fail -> { error = r.message; if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
            }
        }
        // Loading ends only after both fetches. A schema error is shown instead of the form only
        // when no meta was obtained.
        载入中 = false
    }

    // 身份证框里输入的号码
    var 身份证标记 by remember { mutableStateOf("") }

    // 身份证号一变：先按号码推算性别和出生日期；号码齐全且可调取时再去户籍取信息
    LaunchedEffect(身份证标记) {
        val 证 = 身份证标记
        // A run cancelled mid-lookup leaves the loading flag set, so each new run clears it first.
        调取中 = false
        // A blank number does nothing, so gender and birth date derived from an earlier number
        // stay in place.
        if (证.isBlank()) return@LaunchedEffect
        // Local derivation overwrites any value already present, including values loaded from the
        // server, each time the number changes.
        IdCardLocal.gender(证)?.let { values["gender"] = it }
        IdCardLocal.birthday(证)?.let { values["birth_date"] = it }
        // The registry is queried only for a complete number and only outside the villager module.
        if (!可调取户籍 || !IdCardLocal.isComplete(证)) return@LaunchedEffect
        // The effect restarts whenever the number changes, which cancels this delay. So only a
        // number left unchanged for 250 ms reaches the registry.
        delay(250)                       // 防抖：号码还在变就先跳过
        调取中 = true
        // The blocked flag is reset before each lookup, so a warning from an earlier number does
        // not linger.
        已在册 = false
        when (val r = vm.repo.fetchVillager(module, 证)) {
            is Outcome.Ok -> {
                // 只填本模块有的字段，空值不覆盖
                val 提供 = meta?.fields?.map { it.field }?.toSet() ?: emptySet()
                // The allowed set is built from the schema field names. Without meta it is empty
                // and nothing is filled. Blank registry values never overwrite what the user
                // typed.
                r.value.fields.forEach { (k, v) -> if (k in 提供 && v.isNotBlank()) values[k] = v }
                // 户籍的 status 填进本模块的 person_status
                if ("person_status" in 提供) {
                    // The registry's status key is copied under this module's person_status name.
                    // The general copy above only matches identical keys.
                    r.value.fields["status"]?.let { values["person_status"] = it }
                }
                提示 = r.value.message
                提示是错的 = false
                // A blocked result keeps its message and shows it in the error colour at the top
                // of the form.
                已在册 = r.value.blocked
            }
            is Outcome.Fail -> { 提示 = r.message; 提示是错的 = true; 已在册 = false }
        }
        // This line is skipped if the effect is cancelled during the fetch. The reset at the start
        // of the next run covers that case.
        调取中 = false
    }

    // Both the top-bar button and the bottom button call this. Both are disabled while a save is
    // in flight.
    fun save() = 保存(values, scope, metaState, errorState, 保存中State, id, vm, module, onDone, isNew)

    Scaffold(
        topBar = {
            CwTopBar((if (isNew) "新增" else "修改") + (meta?.label ?: ""), { onDone(0) }) {
                TextButton(enabled = !保存中, onClick = { save() }) {
                    Text("保存",
                        color = if (保存中) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        when {
            // Order matters. A schema error with no meta is shown even while the record fetch is
            // still loading. A null meta with no error message falls to the generic message.
            error.isNotEmpty() && meta == null -> CwFail(error)
            载入中 -> CwLoading()
            meta == null -> CwFail("字段清单没有取到")
            else -> {
                // Hidden fields are only left out of the form. 保存 still submits every schema
                // field. If the schema lists id, the loop there replaces the integer id with the
                // map's string value.
                val 显示字段 = meta!!.fields.filter { it.field !in 隐藏字段 }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(pad),
                    contentPadding = PaddingValues(
                        start = CwStyle.页边距,
                        end = CwStyle.页边距,
                        top = CwStyle.页边距,
                        bottom = 40.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(CwStyle.卡间距),
                ) {
                    // 顶上那条提示：调取中/在册/调取结果
                    if (可调取户籍) item {
                        // Priority is lookup in progress, then blocked warning, then the last
                        // lookup message. When none apply, the item is empty.
                        when {
                            调取中 -> Text("正在从户籍收信息…", fontSize = 13.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            已在册 -> Text(提示, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                            提示.isNotEmpty() -> Text(提示, fontSize = 13.sp,
                                color = if (提示是错的) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.primary)
                        }
                    }
                    // Field names are the item keys. Only the plain text branch of FieldInput
                    // calls onValueChange. So the ID-number effect fires only if id_card is a
                    // plain text field.
                    items(显示字段, key = { it.field }) { c ->
                        FieldInput(
                            field = c,
                            value = values[c.field].orEmpty(),
                            onValueChange = {
                                values[c.field] = it
                                error = ""
                                if (c.field == "id_card") 身份证标记 = it
                            },
                            onPickOption = { 选选项 = c },
                            onPickDate = { 选日期 = c },
                        )
                    }
                    item {
                        Column {
                            // Save validation and server errors appear here, above the button.
                            // Load errors also appear here once meta exists.
                            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error,
                                fontSize = 13.sp)
                            Spacer(Modifier.height(4.dp))
                            Button(onClick = { save() }, enabled = !保存中, modifier = Modifier.fillMaxWidth()) {
                                Text(if (保存中) "保存中…" else "保存")
                            }
                        }
                    }
                }
            }
        }
    }

    // 选项框弹选择：逐项列出、当前项标勾，点一项即选中回填
    选选项?.let { 字段 ->
        AlertDialog(
            onDismissRequest = { 选选项 = null },
            confirmButton = { TextButton(onClick = { 选选项 = null }) { Text("取消") } },
            title = { Text("选择${字段.title}", fontSize = 17.sp) },
            text = {
                val cur = values[字段.field].orEmpty()
                Column {
                    // Selecting an option stores its value, not its text, and closes the dialog.
                    // The current value is compared against each option value to bold it and add
                    // the tick.
                    字段.options.forEach { opt ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { values[字段.field] = opt.value; 选选项 = null }
                                .padding(vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(opt.text, fontSize = 15.sp, modifier = Modifier.weight(1f),
                                fontWeight = if (cur == opt.value) FontWeight.SemiBold else FontWeight.Normal)
                            if (cur == opt.value) Text("✓", color = MaterialTheme.colorScheme.primary,
                                fontSize = 16.sp)
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    }
                }
            },
        )
    }

    // 日历选择日期（生日这类字段）
    选日期?.let { 字段 ->
        val state = rememberDatePickerState(
            initialSelectedDateMillis = dateToMillis(values[字段.field].orEmpty())
        )
        // The picker starts on the field's current date, or with no selection if dateToMillis
        // returns null. Confirming with no selection, cancelling or dismissing leaves the value
        // unchanged.
        DatePickerDialog(
            onDismissRequest = { 选日期 = null },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Picker millis are UTC midnight, so formatting in UTC keeps the chosen
                        // calendar day.
                        values[字段.field] = millisToDate(it)
                    }
                    选日期 = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { 选日期 = null }) { Text("取消") } },
        ) { DatePicker(state) }
    }
}

/** 保存：必填项和身份证号先查一遍，再按字段清单逐个提交 */
internal fun 保存(
    values: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    metaState: MutableState<ModuleMeta?>,
    errorState: MutableState<String>,
    保存中State: MutableState<Boolean>,
    id: Int,
    vm: AppViewModel,
    module: String,
    onDone: (Int) -> Unit,
    isNew: Boolean,
) {
    // Validation runs synchronously and returns before any coroutine starts, setting only the
    // error text.
    val meta by metaState
    var error by errorState
    var 保存中 by 保存中State
    val 当前字段 = meta?.fields ?: emptyList()
    // Only the first missing required field is reported. If name and phone are both required and
    // blank, the message names only whichever comes first in the schema.
    val 缺 = 当前字段.firstOrNull { it.required && values[it.field].orEmpty().isBlank() }
    if (缺 != null) {
        error = "请填写「${缺.title}」"
        return
    }
    // The length check applies only when the schema has an id_card field. A blank number passes
    // here and is caught above only if id_card is required.
    if (当前字段.firstOrNull { it.field == "id_card" } != null) {
        val 号 = IdCardLocal.clean(values["id_card"].orEmpty())
        // The cleaned number must pass the completeness check, which the error message describes
        // as 15 or 18 digits.
        if (号.isNotEmpty() && !IdCardLocal.isComplete(号)) {
            error = "公民身份号码应为 15 位或 18 位"
            return
        }
    }
    // The saving flag is set before launching, so both save buttons disable at once and a double
    // tap cannot start a second save.
    error = ""
    保存中 = true
    scope.launch {
        // 按字段清单逐个提交，值去掉首尾空白
        val payload = mutableMapOf<String, Any>("id" to id)
        // Every schema field is sent, including hidden ones, trimmed. Missing values are sent as
        // empty strings.
        当前字段.forEach { payload[it.field] = values[it.field].orEmpty().trim() }
        // For a new record onDone receives the returned id. An edit passes 0.
        when (val r = vm.repo.save(module, payload)) {
            is Outcome.Ok -> onDone(if (isNew) r.value else 0)
            is Outcome.Fail -> { error = r.message; if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
        // The flag is cleared after both success and failure, but not if the coroutine is
        // cancelled.
        保存中 = false
    }
}

// 选项显示选项文字，日期只显示日期一段（详情页同此）
internal fun 显示文字(field: FieldMeta, value: String): String = when {
    // A value with no matching option is shown raw.
    field.hasOptions -> field.options.firstOrNull { it.value == value }?.text ?: value
    // Dates are cut to their date part. An option value with no matching option is shown raw.
    field.isDate -> dateOnly(value)
    else -> value
}

/** 一个字段的输入框：只读、选项、日期、普通文字四种。 */
@Composable
internal fun FieldInput(
    field: FieldMeta,
    value: String,
    onValueChange: (String) -> Unit,
    onPickOption: () -> Unit,
    onPickDate: () -> Unit,
) {
    // The option and date branches show the display text and only report clicks. The plain text
    // branch edits the raw value directly.
    val 显示 = 显示文字(field, value)
    // The readonly check comes first, so a readonly option or date field shows as a locked
    // disabled text field and opens no dialog.
    when {
        field.readonly -> OutlinedTextField(
            value = 显示,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            label = { 字段标签(field) },
            trailingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            singleLine = !field.multiline,
            maxLines = if (field.multiline) 4 else 1,
            colors = OutlinedTextFieldDefaults.colors(
                disabledContainerColor = Color.White,
                disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
        field.hasOptions -> CwPickerField(
            field.title, field.required, 显示, Icons.Filled.ArrowDropDown,
            MaterialTheme.colorScheme.onSurfaceVariant, onPickOption,
        )
        field.isDate -> CwPickerField(
            field.title, field.required, 显示, Icons.Filled.Event,
            MaterialTheme.colorScheme.primary, onPickDate,
        )
        else -> OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { 字段标签(field) },
            placeholder = {
                val hint = field.hint
                if (!hint.isNullOrBlank()) Text(hint, fontSize = 13.sp) else Text("")
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = when (field.keyboard) {
                    "phone" -> KeyboardType.Phone
                    "number" -> KeyboardType.Number
                    else -> KeyboardType.Text
                }
            ),
            singleLine = !field.multiline,
            maxLines = if (field.multiline) 4 else 1,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                errorContainerColor = Color.White,
            ),
        )
    }
    // 只读字段的说明放在框下面
    field.hint?.takeIf { field.readonly && it.isNotBlank() }?.let { CwHint(it) }
}

/** 框上的标签：标题加必填标记。 */
@Composable
private fun 字段标签(field: FieldMeta) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(field.title)
        RequiredMark(field.required)
    }
}

/** 点了弹选择的框：外观仿输入框，有值时标签浮到边框上。 */
@Composable
private fun CwPickerField(
    label: String,
    required: Boolean,
    value: String,
    icon: ImageVector,
    iconTint: Color,
    onClick: () -> Unit,
) {
    // The label animates between two positions. An empty value puts it inside the box at 16 sp, 18
    // dp down. A filled value floats it to 12 sp, 10 dp above the top edge.
    val shape = RoundedCornerShape(4.dp)
    val 空 = value.isBlank()
    // The same interaction source drives both the click and the pressed look: thicker border and
    // primary-coloured border and icon. Indication is off, so no ripple is drawn.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val labelSize by animateFloatAsState(if (!空) 12f else 16f, label = "pickerLabelSize")
    val labelOffset by animateDpAsState((if (!空) -10 else 18).dp, label = "pickerLabelOffset")
    val 边框色 = if (pressed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Box(
        Modifier.fillMaxWidth().height(56.dp)
            .clickable(interactionSource = source, indication = null) { onClick() }
    ) {
        Row(
            Modifier.matchParentSize()
                .clip(shape)
                .background(Color.White)
                .border(if (pressed) 2.dp else 1.dp, 边框色, shape)
                .padding(start = 15.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                value,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                icon, contentDescription = null, modifier = Modifier.size(22.dp),
                tint = if (pressed) MaterialTheme.colorScheme.primary else iconTint,
            )
        }
        // The label row is drawn after the box contents, so it sits on top. When floated, its
        // white background covers the border line behind the text.
        Row(
            Modifier.align(Alignment.TopStart)
                .offset(x = 12.dp, y = labelOffset)
                .background(if (!空) Color.White else Color.Transparent, RoundedCornerShape(2.dp))
                .padding(horizontal = if (!空) 4.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = labelSize.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            RequiredMark(required)
        }
    }
}

// 日期都按 UTC 的 yyyy-MM-dd 换算，与日历选择器的毫秒值对得上
private fun 日期格式(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * A new formatter is built on each call. For example, 0 ms gives 1970-01-01.
 */
private fun millisToDate(millis: Long): String = 日期格式().format(Date(millis))

/**
 * Returns null for input shorter than ten characters after dateOnly, or for input that fails to
 * parse. For example, 1990-05-01 gives 641520000000, which is 7425 days after the epoch at UTC
 * midnight.
 */
private fun dateToMillis(text: String): Long? {
    val t = dateOnly(text.trim())
    if (t.length < 10) return null
    // Parse errors are turned into null by runCatching, so a bad stored value opens the picker
    // with no selection.
    return runCatching { 日期格式().parse(t)?.time }.getOrNull()
}
