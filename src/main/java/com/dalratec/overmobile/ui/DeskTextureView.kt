/*
 * Hands the Surface of a TextureView to whichever callback is current, and passes null to it when
 * the texture goes away or the view is released. The texture callbacks create and drop the
 * Surface. update swaps the callback and moves a live surface across. release ends the view for
 * good, after which update and texture availability return at once.
 */
package com.dalratec.overmobile.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

internal class DeskTextureView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    private var attached: Surface? = null
    private var onAttach: (Surface?) -> Unit = {}
    private var released = false

    init {
        surfaceTextureListener = this
    }

    fun update(connected: Boolean, attach: (Surface?) -> Unit) {
        if (released) return
        // A new callback takes over the live surface; the old one lets it go.
        if (attach != onAttach) attached?.let { onAttach(null); attach(it) }
        onAttach = attach
        keepScreenOn = connected
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        if (released) return
        val surface = Surface(texture)
        onAttach(surface)
        attached = surface
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    /**
     * The Surface built on this texture is released first, while the callback is told to drop it.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        detach()
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    fun release() {
        if (released) return
        released = true
        keepScreenOn = false
        detach()
        // Clearing the listener keeps later texture callbacks away from the released view.
        surfaceTextureListener = null
        onAttach = {}
    }

    private fun detach() {
        onAttach(null)
        attached?.release()
        attached = null
    }
}
