package com.dalratec.overmobile.release.house

/**
 * Stored installation data lives under this file and key name.
 */
private const val INSTALLATION_PREFERENCES = "overmobile_prod_house_installation"

private const val CLIENT_INSTANCE_ID_KEY = "client_instance_id"
