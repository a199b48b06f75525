/*
 * Reasons for which a running runtime can be stopped.
 */
package com.dalratec.overmobile.runtime

enum class StopReason { USER, LOGOUT, BACKGROUND, AUTH_REVOKED, ERROR }
