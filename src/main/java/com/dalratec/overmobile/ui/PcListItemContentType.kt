package com.dalratec.overmobile.ui

import com.dalratec.overmobile.control.OverviewPc

/**
 * Index-based content type built from a per-PC function; index must be in range.
 */
private class PcListItemContentType(
    private val contentType: (OverviewPc) -> Any?,
    private val items: List<OverviewPc>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
