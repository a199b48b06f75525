/*
 * Pairs a PC id and control setting with an error message.
 */
package com.dalratec.overmobile

data class ControlSettingError(
    val pcId: String,
    val setting: ControlSetting,
    val message: String,
)
