/*
 * Signals that no current input connection can serve a request.
 */
package com.dalratec.overmobile.desk.internal

import java.io.IOException

internal class DeskInputUnavailableException : IOException("Desk input is unavailable.")
