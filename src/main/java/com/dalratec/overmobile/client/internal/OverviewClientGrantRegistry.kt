/*
 * Thread-safe map from random UUID tokens to grants. Each entry can also hold one stop callback
 * attached by the capture service. register issues a token, attachService binds the callback once,
 * and unregister removes the entry and then runs that callback.
 */
package com.dalratec.overmobile.client.internal

import com.dalratec.overmobile.runtime.OverviewClientGrant
import java.util.UUID

internal object OverviewClientGrantRegistry {
    private val lock = Any()
    private val grants = LinkedHashMap<String, Entry>()

    fun register(grant: OverviewClientGrant): String {
        while (true) {
            val token = UUID.randomUUID().toString()
            synchronized(lock) {
                if (grants.containsKey(token)) {
                    // This exits only the synchronized block, so the while loop draws a new UUID.
                    return@synchronized // Token already taken: retry with a new one.
                }
                grants[token] = Entry(grant)
                return token
            }
        }
    }

    fun resolve(token: String?): OverviewClientGrant? {
        synchronized(lock) {
            return token?.let { grants[it]?.grant }
        }
    }

    fun attachService(token: String?, stopRuntime: Runnable): OverviewClientGrant? {
        synchronized(lock) {
            // A null or unknown token attaches nothing and returns null.
            val entry = token?.let { grants[it] } ?: return null
            // A second attach for the same token throws IllegalStateException.
            check(entry.stopRuntime == null) { "Overview Client service is already attached." }
            entry.stopRuntime = stopRuntime
            return entry.grant
        }
    }

    fun isActive(token: String?): Boolean {
        synchronized(lock) {
            return token != null && grants.containsKey(token)
        }
    }

    fun unregister(token: String?) {
        // The entry is removed under the lock, but its stop callback runs after the lock is
        // released. A second unregister of the same token finds nothing and runs nothing.
        val entry = synchronized(lock) { token?.let { grants.remove(it) } }
        entry?.stopRuntime?.run()
    }

    private class Entry(
        val grant: OverviewClientGrant,
        var stopRuntime: Runnable? = null,
    )
}
