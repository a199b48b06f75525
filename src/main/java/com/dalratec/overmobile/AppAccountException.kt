/*
 * Signals an account failure through an exception that carries a message.
 */
package com.dalratec.overmobile

internal class AppAccountException(message: String) : Exception(message)
