package com.dalratec.overmobile.ui

/** 포인터 입력 방식. */
enum class PointerMode(val label: String) {
    /**
     * label is the text shown to users; OverviewUiOptions defaults to JOG.
     */
    DIRECT("직접 터치"), TRACKPAD("터치패드"), JOG("조그")
}
