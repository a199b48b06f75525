/*
 * Enumerates three catalog states: loading, reconnecting and current.
 */
package com.dalratec.overmobile.runtime

enum class CatalogStatus {
    LOADING,
    RECONNECTING,
    CURRENT,
}
