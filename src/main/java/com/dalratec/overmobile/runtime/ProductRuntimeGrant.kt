/*
 * Marker interface with no members for product runtime grants.
 */
package com.dalratec.overmobile.runtime

interface ProductRuntimeGrant
