package com.drabevio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drabevio.app.data.ModuleMeta
import com.drabevio.app.data.optStr
import kotlinx.serialization.json.JsonObject

@Composable
internal fun DetailCard(
    data: JsonObject,
    module: String,
    onOpenHousehold: (String) -> Unit,
    appearance: ModuleUi,
    context: Context,
    name: String,
    meta: MutableState<ModuleMeta?>
) {
    // Read once here, outside CwCard, so the contact block below and the field rows share one
    // lookup of data.
    val phone = data.optStr("phone")
    CwCard {
        val gap1 = Arrangement.spacedBy(12.dp)
        // The 12dp gap separates the field group from the contact surface; the field rows inside
        // use their own tighter 10dp gap.
        Column(verticalArrangement = gap1) {
            val gap2 = Arrangement.spacedBy(10.dp)
            Column(verticalArrangement = gap2) {
                // The title row comes first, then the text row; both receive the same data,
                // module, context, name and meta.
                FieldRow(
                    field = symbolTitleField(),
                    module = module,
                    data = data,
                    onOpenHousehold = onOpenHousehold,
                    appearance = appearance,
                    context = context,
                    name = name,
                    meta = meta
                )
                FieldRow(
                    field = TEXT_FIELD,
                    module = module,
                    data = data,
                    onOpenHousehold = onOpenHousehold,
                    appearance = appearance,
                    context = context,
                    name = name,
                    meta = meta
                )
            }
            // The tint comes from the module's accent colour, so the contact block stands apart
            // from the field rows above.
            Surface(
                color = contrastTint(appearance.accent),
                shape = CwShape,
                modifier = Modifier.fillMaxWidth()
            ) {
                ContactText(
                    displayValue = phone.emptyToDash(),
                    label = meta.phoneFieldLabel(),
                    context = context,
                    name = name
                )
            }
        }
    }
}
