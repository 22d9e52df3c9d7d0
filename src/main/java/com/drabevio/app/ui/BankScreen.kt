/*
 * Shows the social security card form for one person record, picked by id: read-only personal
 * details from the record, plus an editable bank type and card number. Two LaunchedEffect blocks
 * feed the screen. One fetches the "bank" schema, whose bank_type options fill the bank picker.
 * The other fetches the record and runs again each time reloadTick is bumped. Saving goes through
 * 保存, which writes back into this screen's saving, bank type and card state holders. Clearing
 * needs a confirm dialog and then calls clearBankInfo. Every unauthorized failure calls
 * vm.markSessionExpired.
 */
package com.drabevio.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.DictOption
import com.drabevio.app.data.ModuleMeta
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.optStr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Exactly one of three bodies is shown: a spinner while loading, then the error with a retry
 * button if loadError is set, and otherwise the form.
 */
@Composable
fun BankScreen(vm: AppViewModel, id: Int, onBack: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // meta stays null until the schema fetch succeeds, so typeOptions is empty until then.
    var meta by remember { mutableStateOf<ModuleMeta?>(null) }
    var record by remember { mutableStateOf<JsonObject?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // savingState, bankTypeState and bankCardState are kept as state objects because 保存 takes them
    // and reads or writes them directly; this screen only reads saving.
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val loadErrorState = remember { mutableStateOf("") }
    var loadError by loadErrorState
    // The retry button bumps reloadTick, and the second LaunchedEffect is keyed on it, so each
    // bump triggers a fresh fetch.
    val reloadTickState = remember { mutableStateOf(0) }
    var reloadTick by reloadTickState

    val bankTypeState = remember { mutableStateOf("") }
    var bankType by bankTypeState
    val bankCardState = remember { mutableStateOf("") }
    var bankCard by bankCardState
    val showTypeDialogState = remember { mutableStateOf(false) }
    var showTypeDialog by showTypeDialogState
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState

    // This is keyed on id only, so the schema is not fetched again on retry. A failure other than
    // unauthorized is ignored and leaves meta null, and the bank dialog then shows its
    // missing-dictionary message.
    LaunchedEffect(id) {
        when (val r = vm.repo.schema("bank")) {
            is Outcome.Ok -> meta = r.value
            is Outcome.Fail -> if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
        }
    }
    LaunchedEffect(id, reloadTick) {
        // Loading is raised and the old error cleared before each fetch, so a retry shows the
        // spinner again rather than the stale error.
        loading = true
        loadError = ""
        when (val r = vm.repo.get("bank", id)) {
            is Outcome.Ok -> {
                record = r.value
                // The record's values are copied in only while the field is empty, so a reload
                // keeps text the user has typed. A field the user emptied is refilled from the
                // record.
                if (bankType.isEmpty()) bankType = optStr(r.value, "bank_type")
                if (bankCard.isEmpty()) bankCard = optStr(r.value, "bank_card")
            }
            is Outcome.Fail -> { loadError = r.message; if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
        // Loading is lowered after either branch; if loadError is now non-empty, the error body
        // shows instead of the form.
        loading = false
    }

    // 已登记判定以社保卡号为准。
    val rec = record
    // While record is null, each of these is the empty string through orEmpty.
    val recName = rec?.let { optStr(it, "name") }.orEmpty()
    val idCard = rec?.let { optStr(it, "id_card") }.orEmpty()
    val village = rec?.let { optStr(it, "village_group") }.orEmpty()
    val relationRaw = rec?.let { optStr(it, "relation") }.orEmpty()
    val headName = rec?.let { optStr(it, "household_head") }.orEmpty()
    val gender = rec?.let { optStr(it, "gender") }.orEmpty()
    val age = rec?.let { optStr(it, "age_text") }.orEmpty()
    val existingCard = rec?.let { optStr(it, "bank_card") }.orEmpty()
    // This is based on the saved record, not the edited bankCard, so the title and the clear
    // button follow server state. A saved bank type with no card number does not count as
    // registered.
    val registered = existingCard.isNotBlank()
    // The bank_type field's options come from the schema; the list is empty if meta is null or the
    // field has no options.
    val typeOptions: List<DictOption> = meta?.fieldOf("bank_type")?.options.orEmpty()

    fun clearCard() {
        // Empties bank type and card number in one call. This runs only after the confirm dialog.
        scope.launch { clearBankInfo(vm, id, onDone, context) }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { CwTopBar(if (registered) "修改社保卡" else "登记社保卡", onBack) },
    ) { inner ->
        when {
            // The loading check comes first, so the spinner wins even when an older loadError is
            // still set.
            loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            loadError.isNotEmpty() -> Column(
                Modifier.fillMaxSize().padding(inner).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(loadError, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                Spacer(Modifier.size(12.dp))
                TextButton(onClick = { reloadTick += 1 }) { Text("重试", color = MaterialTheme.colorScheme.primary) }
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = CwStyle.页边距, vertical = 16.dp),
            ) {
                // 仅展示，不可改
                CwGroupTitle("社保信息（仅供核对，不可改）")
                CwInfoField("姓名", recName)
                CwInfoField("身份证号", idCard)
                CwInfoField("性别", gender)
                CwInfoField("年龄", age)
                CwInfoField("村组", village)
                // The relation is shown as 关系文字 builds it from the raw relation, the household
                // head and this person's name.
                CwInfoField("与户主关系", 关系文字(relationRaw, headName, recName))

                Spacer(Modifier.height(12.dp))
                CwGroupTitle("社保卡信息（可修改）")
                CwGroup {
                    // Tapping anywhere on this row opens the bank picker dialog; the row itself
                    // never changes bankType.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { showTypeDialog = true }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("发卡银行", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        Spacer(Modifier.width(8.dp))
                        // A blank bankType shows "不指定" in the muted color. Otherwise the stored
                        // value is shown as it is, not the option's display text.
                        Text(
                            bankType.ifBlank { "不指定" },
                            modifier = Modifier.weight(1f),
                            color = if (bankType.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                        )
                        ChevronRight(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
                    }
                    Text(
                        "选择银行后，户主名册与户主打印会自动加上「（银行）」。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                    )
                    CwGroupDivider()
                    // Each keystroke replaces bankCard; length and digits are not checked on this
                    // screen.
                    CwField("社保卡号", bankCard, { bankCard = it }, placeholder = "填写 19 位社保卡号")
                }

                Spacer(Modifier.height(20.dp))
                // 保存 gets the state holders themselves, not their values, so it can set saving and
                // read the current bank type and card when called.
                CwButton("保存", onClick = { 保存(scope, bankTypeState, bankCardState, context, savingState, vm, id, onDone) }, loading = saving)
                // The clear button exists only for a registered record and is disabled while a
                // save is running.
                if (registered) {
                    CwButton(
                        "清除社保卡信息",
                        onClick = { confirmClear = true },
                        tone = CwTone.Danger,
                        outlined = true,
                        enabled = !saving,
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (showTypeDialog) {
        // The dialog's only button closes it without changing bankType; a choice is made by
        // tapping a row.
        AlertDialog(
            onDismissRequest = { showTypeDialog = false },
            confirmButton = { TextButton(onClick = { showTypeDialog = false }) { Text("取消") } },
            title = { Text("选择发卡银行") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Choosing "不指定" sets bankType to the empty string and closes the dialog.
                    Text(
                        "不指定",
                        modifier = Modifier.fillMaxWidth().clickable { bankType = ""; showTypeDialog = false }.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
                    )
                    CwGroupDivider(false)
                    // A row is marked selected when its value equals bankType. A bankType that
                    // matches no option, for example a value no longer in the dictionary, leaves
                    // every row unmarked.
                    typeOptions.forEach { opt ->
                        val selected = opt.value == bankType
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { bankType = opt.value; showTypeDialog = false }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                opt.text,
                                modifier = Modifier.weight(1f),
                                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            )
                            if (selected) Text("已选", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                        }
                    }
                    // This message is shown only when there are no options, which includes the
                    // case where the schema fetch failed.
                    if (typeOptions.isEmpty()) {
                        Text(
                            "服务端没有返回银行字典，请在后台「数据字典」里维护「发卡银行」。",
                            modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                        )
                    }
                }
            },
        )
    }

    if (confirmClear) {
        // Confirming closes the dialog first and then starts clearCard in the screen's coroutine
        // scope.
        CwConfirmDialog(
            title = "清空社保卡信息",
            message = "将清除「$recName」的发卡银行与社保卡号，户籍名册与户籍打印会同步变成空白。人不会被删除，之后还可以重新登记。",
            confirmText = "清空",
            danger = true,
            onConfirm = { confirmClear = false; clearCard() },
            onDismiss = { confirmClear = false },
        )
    }
}

/**
 * Builds the relation label from trimmed input. Blank gives "", "户主" gives itself, and a blank
 * head, or a head equal to this person's name, gives the bare relation. Otherwise the head and the
 * relation are joined with 之: relation " 子 ", head "A", name "B" gives "A之子".
 */
internal fun 关系文字(relationRaw: String, headName: String, recName: String): String {
    val r = relationRaw.trim()
    if (r.isBlank()) return ""
    if (r == "户主") return "户主"
    val h = headName.trim()
    // Both names are trimmed before comparing, so extra spaces around the same name still count as
    // a match.
    if (h.isBlank() || h == recName.trim()) return r
    return "${h}之${r}"
}

// Refuses only when both fields are blank; emptying both goes through clearBankInfo, which is
// reached only through the confirm dialog.
internal fun 保存(
    scope: CoroutineScope,
    bankState: MutableState<String>,
    cardState: MutableState<String>,
    context: Context,
    savingState: MutableState<Boolean>,
    vm: AppViewModel,
    id: Int,
    onDone: () -> Unit,
) {
    // These are delegates over the caller's state holders, so setting saving here updates the
    // screen that owns savingState.
    val bankType by bankState
    val bankCard by cardState
    var saving by savingState
    fun showToast(msg: String) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }

    // isBlank treats whitespace-only input as empty, so a card made only of spaces with no bank
    // chosen is refused. Values that pass are sent without trimming.
    if (bankType.isBlank() && bankCard.isBlank()) {
        showToast("请至少填写社保卡号或选择发卡银行"); return
    }
    // saving stays true until the request returns, whether it succeeds or fails, so the save
    // button shows progress and stays disabled meanwhile.
    saving = true
    scope.launch {
        // On success the user sees a toast and onDone runs. On failure the server message is shown
        // as a toast, and the session is marked expired if the code is unauthorized.
        when (val r = vm.repo.bankSave(id, bankType, bankCard)) {
            is Outcome.Ok -> { showToast("社保卡信息已保存"); onDone() }
            is Outcome.Fail -> { showToast(r.message); if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
        // Saving is lowered after either outcome, which re-enables the clear button.
        saving = false
    }
}
