/*
 * Wraps an activity result code and intent as a CapturePermission.
 */
package com.dalratec.overmobile.client

import android.content.Intent

internal data class AndroidCapturePermission(
    val resultCode: Int,
    val data: Intent,
) : CapturePermission
