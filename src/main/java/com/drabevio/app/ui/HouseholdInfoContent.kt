/*
 * Renders a household summary as a composable lambda: a column of CwRow label/value rows built
 * from the household number, the head JSON object and the member list. The loading and members
 * states are read during composition, so any change to them recomposes the count, phone and
 * address rows. The phone and address rows appear only when some member has a non-blank value for
 * them.
 */
package com.drabevio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.drabevio.app.data.optStr
import kotlinx.serialization.json.JsonObject

internal class HouseholdInfoContent(
    private val householdNo: String,
    private val head: JsonObject?,
    private val registered: Int,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val members: MutableState<List<JsonObject>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            CwRow(
                "户号",
                householdNo
            )
            // A null head and a blank or missing name both lead to the placeholder text in the
            // next row.
            val headName = head?.let { optStr(it, "name") } ?: ""
            CwRow(
                "户主",
                if (headName.isBlank()) "（未指定户主）" else headName
            )
            // While loading this shows an ellipsis; otherwise it shows the loaded count beside
            // registered, e.g. 3 loaded and 4 registered.
            CwRow(
                "本户人数",
                if (loading.value) "…" else "${members.value.size} 人（在册 $registered 人）"
            )
            // Phone and address come from the first member that has them filled in
            val phone = members.value.firstOrNull { optStr(it, "phone").isNotBlank() }?.let { optStr(it, "phone") } ?: ""
            if (phone.isNotBlank()) {
                // The click handler is remembered per context and phone, so recomposing with the
                // same number reuses one instance; a tap calls dial.
                CwRow(
                    "联系电话",
                    phone,
                    onClick = remember(context, phone) { { dial(context, phone) } },
                    valueColor = MaterialTheme.colorScheme.primary
                )
            }
            // This uses the same first-non-blank rule as phone, so the two values can come from
            // different members.
            val address = members.value.firstOrNull { optStr(it, "address").isNotBlank() }?.let { optStr(it, "address") } ?: ""
            if (address.isNotBlank()) {
                CwRow(
                    "家庭住址",
                    address
                )
            }
        }
    }
}
