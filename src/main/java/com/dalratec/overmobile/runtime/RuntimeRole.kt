/*
 * Roles a lease can carry, each with its own slot limit in RuntimeLease.
 */
package com.dalratec.overmobile.runtime

enum class RuntimeRole {
    MANAGER,
    CLIENT,
    PEER,
}
