package com.dalratec.overmobile.control;

public final class R {
    private R() {
    }
}
