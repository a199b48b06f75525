/*
 * Sealed marker for capture-permission results, whose implementations must live in this module and
 * package.
 */
package com.dalratec.overmobile.client

sealed interface CapturePermission
