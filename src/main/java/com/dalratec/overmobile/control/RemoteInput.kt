/*
 * Models each kind of remote input as one case of a sealed type.
 */
package com.dalratec.overmobile.control

import java.util.concurrent.CompletableFuture

sealed interface RemoteInput {
    data class Move(val point: IntPoint) : RemoteInput
    data class LeftButton(val down: Boolean) : RemoteInput
    data class RightButton(val down: Boolean) : RemoteInput
    data class Wheel(val delta: Int) : RemoteInput
    data class Key(val virtualKey: Int, val down: Boolean) : RemoteInput
    data class Text(val value: String) : RemoteInput {
        /**
         * Each Text gets its own future, which data-class equality ignores because it sits outside
         * the constructor.
         */
        val receipt = CompletableFuture<Unit>()
    }
}
