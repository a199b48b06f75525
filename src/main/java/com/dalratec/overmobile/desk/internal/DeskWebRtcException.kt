/*
 * Raised, always with one fixed message key, for any unusable media offer.
 */
package com.dalratec.overmobile.desk.internal

class DeskWebRtcException : IllegalStateException("overdesk_media_failed")
