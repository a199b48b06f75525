/*
 * Marks a type that exposes an AppContainer.
 */
package com.dalratec.overmobile

internal interface HasAppContainer {
    val appContainer: AppContainer
}
