package com.dalratec.overmobile.release.house

private data class HouseDeliveryEpoch(
  val number: Long,
  val delivery: HousePhysicalDelivery,
)
