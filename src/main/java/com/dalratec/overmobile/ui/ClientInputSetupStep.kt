/*
 * Names the three input setup steps in the order they are checked.
 */
package com.dalratec.overmobile.ui

enum class ClientInputSetupStep {
    ACCESSIBILITY,
    ENABLE_KEYBOARD,
    SELECT_KEYBOARD,
}
