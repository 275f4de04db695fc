/*
 * A position callback that opens Main's preview overlay and moves its pager to the same index.
 */
package com.daldeto.theme

import android.view.View

/**
 * A tap on a header screenshot: shows the full-screen preview at that screenshot.
 */
class HeadHolderClick(private val main: Main): (Int) -> Unit {

    override fun invoke(position: Int) {
        main.nextScreen.visibility = View.VISIBLE
        // The index is passed through unchanged, so header item 2 opens page 2.
        main.pagerView.scrollToPosition(position)
    }

}
