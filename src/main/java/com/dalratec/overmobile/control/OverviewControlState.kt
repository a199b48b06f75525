/*
 * Immutable snapshot of the control feature's state; every field has a default.
 */
package com.dalratec.overmobile.control

import android.graphics.Bitmap
import com.dalratec.overmobile.runtime.CatalogStatus

data class OverviewControlState(
    val phase: OverviewControlPhase = OverviewControlPhase.IDLE,
    val pcs: List<OverviewPc> = emptyList(),
    val selectedPcId: String? = null,
    val streamInfo: StreamInfo? = null,
    val errorMessage: String? = null,
    val previews: Map<String, Bitmap> = emptyMap(),
    val details: Map<String, PcControlDetails> = emptyMap(),
    val catalogStatus: CatalogStatus = CatalogStatus.LOADING
) {
    /**
     * True only when the catalog is CURRENT and the phase is CONNECTED or STREAMING; STREAMING
     * with a LOADING catalog gives false.
     */
    val canSelectPc: Boolean
        get() = catalogStatus == CatalogStatus.CURRENT &&
            (phase == OverviewControlPhase.CONNECTED || phase == OverviewControlPhase.STREAMING)
}
