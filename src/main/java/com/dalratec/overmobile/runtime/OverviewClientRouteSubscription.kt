/*
 * Handle returned by route-source subscriptions, released by calling close.
 */
package com.dalratec.overmobile.runtime

fun interface OverviewClientRouteSubscription { fun close() }
