/*
 * Issues a runtime credential on demand, or throws RuntimeAuthorizationException.
 */
package com.dalratec.overmobile.runtime

fun interface RuntimeCredentialSource {
    @Throws(RuntimeAuthorizationException::class)
    fun issue(): RuntimeCredential
}
