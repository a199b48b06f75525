package com.dalratec.overmobile.ui

import com.dalratec.overmobile.control.OverviewPc
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reference to OverviewPc.id; get throws ClassCastException for any other receiver.
 */
private object PcIdKey : PropertyReference1Impl(OverviewPc::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as OverviewPc).id
}
