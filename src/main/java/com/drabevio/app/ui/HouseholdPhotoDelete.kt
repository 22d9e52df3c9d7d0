/*
 * Deletes one household photo through the repository and writes the result into Compose state
 * owned by the caller. Success raises the reload counter, and failure stores the message.
 */
package com.drabevio.app.ui

import androidx.compose.runtime.MutableState

import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.PhotoItem

internal suspend fun deleteHouseholdPhoto(
    vm: AppViewModel,
    item: PhotoItem,
    reload: MutableState<Int>,
    error: MutableState<String?>,
) {
    when (val outcome = vm.repo.photoDelete(item.id)) {
        is Outcome.Ok -> setHouseholdReload(reload, householdReload(reload) + 1)
        is Outcome.Fail -> {
            setHouseholdError(error, outcome.message)
            // Only the unauthorized code marks the session expired, while other failures just show
            // the message.
            if (outcome.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
        }
    }
}
