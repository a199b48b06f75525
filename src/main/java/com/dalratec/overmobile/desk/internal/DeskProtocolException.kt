/*
 * Signals malformed Desk framing, such as out-of-range record or message sizes.
 */
package com.dalratec.overmobile.desk.internal

import java.io.IOException

class DeskProtocolException(message: String, cause: Throwable? = null) : IOException(message, cause)
