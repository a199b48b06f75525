/*
 * Closed set of runtime lifecycle states, so a when over them can be exhaustive; most states carry
 * a product, launch context, handle or message.
 */
package com.dalratec.overmobile.runtime

sealed interface RuntimeState {
    data object Idle : RuntimeState
    data class Starting(val product: ProductId) : RuntimeState
    data class Active(val context: LaunchContext) : RuntimeState
    data class LeaseLost(val context: LaunchContext, val message: String) : RuntimeState
    data class Failed(val message: String) : RuntimeState
    data class Stopping(val handle: RuntimeHandle) : RuntimeState
}
