/*
 * Switches the active site through the repository. On success it updates the view model's site
 * name and the reload counter, and on failure it stores the message in error state.
 */
package com.drabevio.app.ui

import androidx.compose.runtime.MutableState

import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SiteBrief

internal suspend fun switchSiteAndReload(
    vm: AppViewModel,
    site: SiteBrief,
    reload: MutableState<Int>,
    error: MutableState<String?>,
) {
    when (val outcome = vm.repo.switchSite(site.id)) {
        is Outcome.Ok -> {
            // The name is set only after the switch succeeds, so a failed switch leaves the shown
            // name unchanged.
            vm.updateSiteName(site.name)
            setMeContentReload(reload, meContentReload(reload) + 1)
        }
        is Outcome.Fail -> setMeContentError(error, outcome.message)
    }
}
