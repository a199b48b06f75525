/*
 * When the effect is disposed on a phone, sets the activity back to unspecified orientation. This
 * is skipped while the activity is being recreated for a configuration change.
 */
package com.dalratec.overmobile.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class PhoneOrientationLock(
    private val phone: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        if (phone && activity != null && !activity.isChangingConfigurations) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
