/*
 * Exception that carries a delay in milliseconds as its only state.
 */
package com.dalratec.overmobile.release.house

internal class DeskDeliveryRetry(val delayMillis: Long) : Exception()
