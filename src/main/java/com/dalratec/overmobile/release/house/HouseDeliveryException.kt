package com.dalratec.overmobile.release.house

private class HouseDeliveryException : Exception()
