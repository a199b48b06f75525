package com.dalratec.overmobile.ui

import com.dalratec.overmobile.control.OverviewPc

/**
 * Maps a grid index to key(items[index]); an out-of-range index throws.
 */
private class PcListItemKey(
    private val key: (OverviewPc) -> String,
    private val items: List<OverviewPc>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
