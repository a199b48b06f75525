/*
 * Thrown as an IllegalStateException with a fixed message about an already active runtime.
 */
package com.dalratec.overmobile.runtime

class RuntimeAlreadyActiveException : IllegalStateException("A product runtime is already active.")
