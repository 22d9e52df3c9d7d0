/*
 * Builds the current-site row for the profile screen as a reusable composable lambda. Tapping the
 * row sets the shared flag that shows the site list.
 */
package com.drabevio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.SiteBrief

internal class MeSiteSwitchRow(
    private val vm: AppViewModel,
    private val sites: MutableState<List<SiteBrief>>,
    private val showSites: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CwGroupRow(
            title = vm.siteName.ifBlank { "总站" },
            leadingIcon = Icons.Filled.Groups,
            subtitle = "共 ${meContentSites(sites).size} 个村可切换",
            actionText = "切换",
            onClick = { setMeContentShowSites(showSites, true) },
        )
    }
}
