/*
 * Declares a single data object that carries no fields.
 */
package com.dalratec.overmobile.release.house

data object HouseTransportReady
