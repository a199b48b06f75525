/*
 * Validation helpers that throw IllegalArgumentException for malformed OverDesk desk ids and
 * request ids.
 */
package com.dalratec.overmobile.runtime

import java.util.UUID

fun requireValidOverDeskId(deskId: String) {
    require(deskId.length == 10 && deskId.first() != '0' && deskId.all { it in '0'..'9' }) {
        "OverDesk id must contain ten canonical digits."
    }
    // Luhn sum over the ten digits: even indices are doubled, and a result above nine is reduced
    // by nine, e.g. 7 becomes 14 then 5.
    val checksum = deskId.mapIndexed { index, character ->
        val digit = character.digitToInt()
        if (index % 2 == 1) {
            digit
        } else {
            digit.times(2).let { if (it > 9) it - 9 else it }
        }
    }.sum()
    require(checksum % 10 == 0) {
        "OverDesk id checksum is invalid."
    }
}

internal fun requireCanonicalRequestId(value: String) {
    val parsed = runCatching { UUID.fromString(value) }.getOrNull()
    // Comparing against toString rejects non-canonical spellings such as uppercase hex, and a
    // failed parse leaves parsed null so the check fails.
    require(parsed?.toString() == value && parsed?.version() == 4) {
        "OverDesk request id must be a canonical UUIDv4."
    }
}
