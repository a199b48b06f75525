/*
 * Exposes overview UI options as Compose state backed by SharedPreferences. The store is read once
 * at construction. update replaces the state and writes every field back under the same keys, and
 * callers can change value only through update.
 */
package com.dalratec.overmobile.ui

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class OverviewPreferences(
    private val store: SharedPreferences,
) {
    /**
     * Missing keys fall back to defaults. For example, a fresh store gives JOG mode, both speeds
     * at 1, a visible cursor, 280 dp tiles and 3 preview fps.
     */
    var value: OverviewUiOptions by mutableStateOf(
        OverviewUiOptions(
            pointerMode = PointerMode.valueOf(
                store.getString("pointerMode", PointerMode.JOG.name)!!,
            ),
            pointerSpeed = store.getFloat("pointerSpeed", 1f),
            wheelSpeed = store.getFloat("wheelSpeed", 1f),
            showCursor = store.getBoolean("showCursor", true),
            viewOnly = store.getBoolean("viewOnly", false),
            autoHide = store.getBoolean("autoHide", false),
            tileDp = store.getInt("tileDp", 280),
            previewFps = store.getInt("previewFps", 3),
        ),
    )
        private set

    fun update(next: OverviewUiOptions) {
        value = next
        // apply() writes asynchronously, so recomposition can see the new value before it is on
        // disk.
        store.edit()
            .putString("pointerMode", next.pointerMode.name)
            .putFloat("pointerSpeed", next.pointerSpeed)
            .putFloat("wheelSpeed", next.wheelSpeed)
            .putBoolean("showCursor", next.showCursor)
            .putBoolean("viewOnly", next.viewOnly)
            .putBoolean("autoHide", next.autoHide)
            .putInt("tileDp", next.tileDp)
            .putInt("previewFps", next.previewFps)
            .apply()
    }
}
