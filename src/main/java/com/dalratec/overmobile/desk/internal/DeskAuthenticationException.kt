/*
 * An IOException subtype, so IOException handlers also catch it; cause is optional.
 */
package com.dalratec.overmobile.desk.internal

import java.io.IOException

internal class DeskAuthenticationException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
