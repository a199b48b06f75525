package com.dalratec.overmobile.release.house

internal enum class HouseHttpMethod {
    GET,
    POST,
    DELETE,
}
