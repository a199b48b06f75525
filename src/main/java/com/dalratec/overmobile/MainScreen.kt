/*
 * Enumerates the screens MainUiState can show, LOGIN being its default.
 */
package com.dalratec.overmobile

enum class MainScreen {
    LOGIN,
    APPS,
    CONNECTION,
    PC_LIST,
    CONTROL,
    CLIENT_CONNECTION,
    CLIENT_ACTIVE,
    DESK,
}
