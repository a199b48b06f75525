/*
 * Registers a listener and returns a subscription; the subscription's runIfValid reports whether
 * the given action ran.
 */
package com.dalratec.overmobile.runtime

fun interface RuntimeInvalidationSource {
    fun subscribe(listener: () -> Unit): RuntimeInvalidationSubscription

    companion object {
        /**
         * Never invalidates: it ignores the listener, always runs the action and returns true, and
         * close does nothing.
         */
        val NONE = RuntimeInvalidationSource {
            object : RuntimeInvalidationSubscription {
                override fun runIfValid(action: () -> Unit): Boolean {
                    action()
                    return true
                }

                override fun close() = Unit
            }
        }
    }
}
