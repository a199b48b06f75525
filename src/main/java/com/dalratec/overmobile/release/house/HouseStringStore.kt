/*
 * A single nullable string slot; write also accepts null and returns a Boolean.
 */
package com.dalratec.overmobile.release.house

internal interface HouseStringStore {
    fun read(): String?

    fun write(value: String?): Boolean
}
