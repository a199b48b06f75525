/*
 * Shared check that a string is a UUID in canonical lowercase form; it throws with the given label
 * otherwise.
 */
package com.dalratec.overmobile.runtime

import java.util.UUID

internal fun requireCanonicalUuid(value: String, label: String) {
    require(value == runCatching { UUID.fromString(value).toString() }.getOrNull()) {
        "$label must be a canonical UUID."
    }
}
