/*
 * Subscription returned by subscribe: runIfValid takes an action and returns a Boolean, and close
 * ends the subscription.
 */
package com.dalratec.overmobile.runtime

interface RuntimeInvalidationSubscription {
    fun runIfValid(action: () -> Unit): Boolean

    fun close()
}
