/*
 * Lifecycle phases carried in OverviewClientState, where a STOPPED or FAILED callback ends an
 * active session.
 */
package com.dalratec.overmobile.client

enum class OverviewClientPhase { IDLE, STARTING, ACTIVE, STOPPED, FAILED }
