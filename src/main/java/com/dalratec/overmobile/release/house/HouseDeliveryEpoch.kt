/*
 * Holds a numeric epoch with one HousePhysicalDelivery, compared by value.
 */
package com.dalratec.overmobile.release.house

internal data class HouseDeliveryEpoch(
  val number: Long,
  val delivery: HousePhysicalDelivery,
)
