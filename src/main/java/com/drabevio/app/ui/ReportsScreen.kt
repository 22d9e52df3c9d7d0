/*
 * Shows a report summary screen. It fetches the summary from the view model's repository when the
 * screen is first composed, and fetches it again each time the retry counter changes. It then
 * renders a header and one card per group. Three state values drive the body: an error message,
 * which takes precedence, a loading flag, and the last summary received. A failure carrying the
 * unauthorized code also marks the session as expired on the view model.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.ReportGroup
import com.drabevio.app.data.ReportSummary

/** 报表统计：分组展示汇总指标，空组不显示。 */
@Composable
fun ReportsScreen(vm: AppViewModel, onBack: () -> Unit) {
    var 汇总 by remember { mutableStateOf<ReportSummary?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Retry counter used as the effect key; incrementing it cancels any running fetch and starts a
    // new one.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        // Clearing the error first lets a retry leave the failure screen straight away.
        loading = true; error = ""
        // Only a successful result replaces the summary, so a failed fetch keeps whatever was
        // loaded before.
        when (val r = vm.repo.reportSummary()) {
            is Outcome.Ok -> 汇总 = r.value
            is Outcome.Fail -> {
                error = r.message
                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
            }
        }
        loading = false
    }

    Scaffold(
        topBar = { CwTopBar("报表统计", onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        when {
            // Any error message hides loaded data, even a summary from an earlier successful
            // fetch.
            error.isNotEmpty() -> CwFail(error) { reload++ }
            // The spinner shows only while nothing has loaded yet; on a later reload the old list
            // stays visible until the new result arrives.
            loading && 汇总 == null -> CwLoading()
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(pad),
                    contentPadding = PaddingValues(
                        start = CwStyle.页边距, top = 0.dp, end = CwStyle.页边距, bottom = 22.dp),
                ) {
                    item { ReportSummaryHeader(汇总) }
                    // A null summary or null group list yields no group rows, while the header
                    // still shows its dash placeholders.
                    val groups = 汇总?.groups.orEmpty()
                    // Every group gets a list slot, but groups without items draw nothing there.
                    items(groups.size) { i -> 报表组(groups[i]) }
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}

/** 报表抬头：站点、单位与统计日期（汇总未到时显示「—」）。 */
@Composable
private fun ReportSummaryHeader(汇总: ReportSummary?) {
    Spacer(Modifier.height(CwStyle.页边距))
    CwGradientHeader {
        Column {
            Text(
                汇总?.siteName.orEmpty().ifBlank { "—" },
                color = CwStyle.头图主文字, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // Blank parts are dropped before joining, as in the Me header.
            Text(
                listOf(汇总?.orgName.orEmpty(), 汇总?.today.orEmpty()).filter { it.isNotBlank() }
                    .joinToString(" · ").ifBlank { "—" },
                color = CwStyle.头图次文字, fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun 报表组(组: ReportGroup) {
    // An empty group returns before drawing its title, so neither a heading nor a card appears.
    if (组.items.isEmpty()) return
    CwSectionTitle(组.title)
    CwCard {
        Column {
            // Dividers go before every row except the first, so three items get two dividers.
            组.items.forEachIndexed { i, ri ->
                if (i > 0) CwGroupDivider()
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted label fills the remaining width, which pushes the value and
                    // unit to the end of the row.
                    Text(ri.label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // Bottom alignment plus the unit's 2dp bottom padding keeps the smaller unit
                    // text level with the foot of the larger value.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(ri.text, color = MaterialTheme.colorScheme.primary,
                            fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        if (ri.unit.isNotBlank()) {
                            // The padding-only spacer leaves a 3dp gap between the value and its
                            // unit.
                            Spacer(Modifier.padding(start = 3.dp))
                            Text(ri.unit, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
                        }
                    }
                }
            }
        }
    }
}
