package com.dalratec.overmobile.ui

/**
 * Returns null for every item, so all items share one content type.
 */
private object PcListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
