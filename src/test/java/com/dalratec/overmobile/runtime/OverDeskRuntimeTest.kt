/*
 * Checks requireValidOverDeskId against ten-digit ids and their Luhn check digit.
 */
package com.dalratec.overmobile.runtime

import org.junit.Assert.assertThrows
import org.junit.Test

class OverDeskRuntimeTest {

    @Test
    fun deskIdNeedsTenCanonicalDigitsWithALuhnChecksum() {
        // In Luhn over 123456789, doubling 9, 7, 5, 3 and 1 gives digit sums 9, 5, 1, 6 and 2,
        // which is 23, and 8+6+4+2 adds 20 for 43, so the check digit is 7.
        requireValidOverDeskId("1234567897")
        // The same checksum rule holds, but a leading 0 is not canonical.
        assertThrows(IllegalArgumentException::class.java) { requireValidOverDeskId("0123456782") }
        // The same digits with check digit 0 fail the checksum.
        assertThrows(IllegalArgumentException::class.java) { requireValidOverDeskId("1234567890") }
        // Nine digits fail on length alone.
        assertThrows(IllegalArgumentException::class.java) { requireValidOverDeskId("123456789") }
    }
}
