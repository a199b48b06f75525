/*
 * Exception with a fixed Korean message saying the House server could not be reached, and no cause
 * attached.
 */
package com.dalratec.overmobile.release.house

internal class HouseNetworkException : Exception("House 서버에 연결하지 못했습니다.")
