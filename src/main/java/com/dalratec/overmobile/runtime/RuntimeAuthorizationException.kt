/*
 * Authorization failure carrying retryable and safeToDisplay flags, both false unless given;
 * @JvmOverloads adds the shorter constructors for Java.
 */
package com.dalratec.overmobile.runtime

class RuntimeAuthorizationException @JvmOverloads constructor(
    message: String,
    val retryable: Boolean = false,
    val safeToDisplay: Boolean = false,
) : Exception(message)
