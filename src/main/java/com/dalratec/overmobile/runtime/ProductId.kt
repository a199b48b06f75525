/*
 * Lists the products a runtime can be authorized for.
 */
package com.dalratec.overmobile.runtime

enum class ProductId {
    OVERVIEW_CONTROL,
    OVERVIEW_CLIENT,
    OVERDESK_CONTROLLER,
}
