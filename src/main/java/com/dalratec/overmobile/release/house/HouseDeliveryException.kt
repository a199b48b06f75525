/*
 * Exception type with no message or cause, distinguished only by class.
 */
package com.dalratec.overmobile.release.house

internal class HouseDeliveryException : Exception()
