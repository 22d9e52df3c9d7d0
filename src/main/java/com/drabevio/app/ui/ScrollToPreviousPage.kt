/*
 * Animates the pager back one page from its current page.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(state: PagerState) {
    state.animateScrollToPage(state.currentPage - 1)
}
