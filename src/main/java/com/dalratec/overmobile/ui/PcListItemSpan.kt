package com.dalratec.overmobile.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dalratec.overmobile.control.OverviewPc

/**
 * Adapts a per-PC span function to the grid's index-based span callback; index must be within
 * items.
 */
private class PcListItemSpan(
    private val span: (LazyGridItemSpanScope, OverviewPc) -> GridItemSpan,
    private val items: List<OverviewPc>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
