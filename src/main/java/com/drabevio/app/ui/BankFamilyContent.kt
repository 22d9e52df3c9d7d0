/*
 * Lists a person's name, sex, age and ID number as read-only rows. A village-group row follows
 * only when there is group or relation data to show.
 */
package com.drabevio.app.ui

import androidx.compose.runtime.Composable

internal class BankFamilyContent(
    private val 姓名: String,
    private val 性别: String,
    private val 年龄: String,
    private val 身份证: String,
    private val 小组: String,
    private val 关系: String,
    private val 户主: String
) {
    @Composable
    operator fun invoke() {
        CwGroupRow(title = "姓名", value = 姓名, trailing = false)
        CwGroupDivider()
        CwGroupRow(title = "性别", value = 性别, trailing = false)
        CwGroupDivider()
        CwGroupRow(title = "年龄", value = 年龄, trailing = false)
        CwGroupDivider()
        CwGroupRow(title = "身份证号", value = 身份证, trailing = false)
        // The divider and the group row are skipped together when both 小组 and 关系 are blank.
        if (!小组.isBlank() || !关系.isBlank()) {
            CwGroupDivider()
            // Blank parts are dropped before joining. If 小组 is blank, only the 关系文字 result shows,
            // with no stray " · ".
            val 村民小组 = listOf(小组, 关系文字(关系, 户主, 姓名)).filter { it.isNotBlank() }
            CwGroupRow(title = "村民小组", value = 村民小组.joinToString(" · "), trailing = false)
        }
    }
}
