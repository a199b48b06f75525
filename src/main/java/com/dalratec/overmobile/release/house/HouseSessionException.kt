package com.dalratec.overmobile.release.house

/**
 * There is no valid House session: never signed in, signed out, or expired.
 */
internal class HouseSessionException : Exception("House 로그인이 필요합니다.")
