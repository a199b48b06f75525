/*
 * Defines a direct desk session: connect with an approval, controller code and media offer to get
 * host state, then switch or restart shared media, send input for acknowledgements, reset input
 * and close.
 */
package com.dalratec.overmobile.desk.internal

import com.dalratec.overmobile.desk.DeskInput
import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import java.io.IOException
import org.json.JSONException

internal interface DeskDirectConnection {
    suspend fun connect(
        approval: OverDeskApprovedConnection,
        controllerCode: String,
        mediaOffer: DeskMediaOffer,
    ): DeskHostState

    @Throws(IOException::class, JSONException::class)
    suspend fun switchSharedMedia(
        useId: String,
        offer: DeskMediaOffer,
    ): String

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    suspend fun restartSharedMedia(offer: DeskMediaOffer): String

    suspend fun sendInput(input: DeskInput): DeskInputAck

    fun resetInput()

    fun close()
}
