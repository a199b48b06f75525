/*
 * Identifies a key by its vk code plus the extended flag, and equality compares both.
 */
package com.dalratec.overmobile.ui

data class RemotePhysicalKey(val vk: Int, val extended: Boolean = false)
