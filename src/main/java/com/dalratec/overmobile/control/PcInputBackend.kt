/*
 * Lists the PC input backends, each with a wire string and display label.
 */
package com.dalratec.overmobile.control

enum class PcInputBackend(val wire: String, val label: String) {
    SOFTWARE("software", "소프트웨어 방식"),
    UMDF("umdf", "하드웨어 방식")
}
