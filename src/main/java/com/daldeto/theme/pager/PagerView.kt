/*
 * A horizontal RecyclerView that snaps after each scroll, so a fling settles on a single item.
 */
package com.daldeto.theme.pager

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A list that pages sideways, one whole item a page.
 */
class PagerView(context: Context, attrs: AttributeSet? = null): RecyclerView(context, attrs) {

    init {
        // Not reversed, so position 0 is at the left edge.
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        // The snap helper must be attached after the layout manager is set, because it needs one
        // to find the item to settle on.
        PagerSnapHelper().attachToRecyclerView(this)
    }

}
