/*
 * Lists the two settings that a ControlSettingError can name.
 */
package com.dalratec.overmobile

enum class ControlSetting {
    VIDEO,
    INPUT,
}
