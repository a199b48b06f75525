/*
 * Lists the settings pages, each carrying the Korean title it shows.
 */
package com.dalratec.overmobile.ui

enum class ControlSettingsPage(val title: String) {
    PHONE("이 휴대폰"),
    VIDEO("이 연결의 영상"),
    INPUT("PC 입력 방식"),
    INFO("연결 정보"),
}
