package com.dalratec.overmobile.runtime

/** Catalog status together with the client presences it lists. */
data class OverviewClientCatalog(
    val status: CatalogStatus,
    val pcs: List<OverviewClientPresence>,
)
