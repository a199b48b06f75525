/*
 * Describes a video receiver that makes an offer, applies the remote SDP answer, renders to a
 * Surface and reports state through a Listener.
 */
package com.dalratec.overmobile.desk.internal

import android.view.Surface

internal interface DeskVideoReceiver {
  suspend fun createOffer(): DeskMediaOffer
  suspend fun applyAnswer(sdp: String)
  fun attachSurface(surface: Surface?)
  fun setSharedAddress(address: String) {}
  fun close()

  interface Listener {
    fun onConnected()
    fun onFrameSize(width: Int, height: Int)
    fun onFailure()
    fun onPathUnavailable()
  }
}
