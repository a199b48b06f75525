/*
 * Holds the input-setup flags and derives from them the next step to show and how many steps are
 * done.
 */
package com.dalratec.overmobile.ui

data class ClientInputSetupState(
    val accessibilityEnabled: Boolean = false,
    val keyboardEnabled: Boolean = false,
    val keyboardSelected: Boolean = false,
    val accessibilityDisclosureAccepted: Boolean = false,
) {
    val nextStep: ClientInputSetupStep?
        get() = when {
            // The first unmet step wins, and null means all steps are done.
            !accessibilityDisclosureAccepted || !accessibilityEnabled -> ClientInputSetupStep.ACCESSIBILITY
            !keyboardEnabled -> ClientInputSetupStep.ENABLE_KEYBOARD
            !keyboardSelected -> ClientInputSetupStep.SELECT_KEYBOARD
            else -> null
        }

    /**
     * Selection counts only while the keyboard is enabled, e.g. selected but not enabled adds
     * nothing.
     */
    val completedSteps: Int
        get() = listOf(
            accessibilityDisclosureAccepted && accessibilityEnabled,
            keyboardEnabled,
            keyboardEnabled && keyboardSelected,
        ).count { it }

    fun nextStepAfterReturn(openedStep: ClientInputSetupStep): ClientInputSetupStep? {
        val completed = when (openedStep) {
            ClientInputSetupStep.ACCESSIBILITY -> accessibilityDisclosureAccepted && accessibilityEnabled
            ClientInputSetupStep.ENABLE_KEYBOARD -> keyboardEnabled
            ClientInputSetupStep.SELECT_KEYBOARD -> keyboardEnabled && keyboardSelected
        }
        // The step is returned only if the opened step is now complete, e.g. returning from
        // ACCESSIBILITY still disabled gives null.
        return nextStep.takeIf { completed }
    }
}
