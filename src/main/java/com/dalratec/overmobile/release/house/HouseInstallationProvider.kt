/*
 * Supplies the current HouseInstallation without tying callers to Android APIs.
 */
package com.dalratec.overmobile.release.house

interface HouseInstallationProvider {
    fun current(): HouseInstallation
}
