/*
 * Keeps a shared-network view in step with a server through a request and reply protocol. After
 * each accepted reply it stores the cursor, input and snapshot as a baseline, so later requests
 * send only what changed. The reply is a full snapshot, unchanged, a delta merged onto the stored
 * snapshot, or resync, which drops the baseline. Any contract failure also clears the baseline, so
 * the next exchange starts with a full sync.
 */
package com.dalratec.overmobile.release.house

import org.json.JSONArray
import org.json.JSONObject

internal class HouseViewNetworkReport(
    private val contract: HouseSharedNetworkContract,
) {
    /**
     * This is a plain var with no locking.
     */
    private var previous: Baseline? = null

    suspend fun exchange(
        input: JSONObject,
        engineId: String,
        post: suspend (JSONObject) -> String,
    ): HouseNetworkState {
        // There are two attempts because a resync reply returns null and the second attempt then
        // sends a full sync. If both replies are resync, HouseContractException is thrown.
        repeat(2) {
            val request = request(input)
            val reply = post(request)
            val state = try {
                accept(reply, input, engineId)
            } catch (error: HouseContractException) {
                // Clearing the baseline makes the next request a full sync with a null cursor.
                previous = null
                throw error
            }
            if (state != null) return state
        }
        throw HouseContractException()
    }

    private fun request(input: JSONObject): JSONObject {
        val base = previous
        val request = JSONObject()
            .put("schema", SCHEMA)
            .put("cursor", base?.cursor ?: JSONObject.NULL)
        // With no baseline, the whole input is sent as mode sync.
        if (base == null) {
            return request.put("mode", "sync").put("state", input)
        }
        val changes = JSONObject()
        // Scalar fields are compared by their string form, and each differing field is copied
        // whole into changes.
        listOf("engineId", "publicKey", "channels", "tailscaleAddress").forEach { key ->
            if (input.get(key).toString() != base.input.get(key).toString()) changes.put(key, input.get(key))
        }
        // Uses are compared as sets. For example, old {a,b} and new {b,c} give addUses [c] and
        // removeUses [a].
        val oldUses = base.input.getJSONArray("uses").strings()
        val newUses = input.getJSONArray("uses").strings()
        arrayChange(changes, "addUses", newUses - oldUses)
        arrayChange(changes, "removeUses", oldUses - newUses)
        val oldOffers = base.input.getJSONObject("offers")
        val newOffers = input.getJSONObject("offers")
        val set = JSONObject()
        // Offers are keyed by link id. A new id, or one whose JSON text differs, goes into
        // setOffers, and ids that disappeared go into removeOffers.
        newOffers.keyNames().forEach { linkId ->
            val offer = newOffers.getJSONObject(linkId)
            if (!oldOffers.has(linkId) || oldOffers.getJSONObject(linkId).toString() != offer.toString()) {
                set.put(linkId, offer)
            }
        }
        arrayChange(changes, "removeOffers", oldOffers.keyNames().toSet() - newOffers.keyNames().toSet())
        if (set.length() > 0) changes.put("setOffers", set)
        // An empty diff sends mode check with only the cursor.
        return if (changes.length() == 0) request.put("mode", "check") else request.put("mode", "update").put("changes", changes)
    }

    /**
     * Returns null only for resync. Every other failure surfaces as HouseContractException.
     */
    private fun accept(reply: String, input: JSONObject, engineId: String): HouseNetworkState? {
        try {
            val root = objectValue(reply)
            root.requireBoolean("ok", true)
            root.requireString("schema", SCHEMA)
            val mode = root.requireString("mode")
            if (mode == "resync") {
                root.requireExactKeys("ok", "schema", "mode")
                previous = null
                return null
            }
            // The new cursor goes through HouseSharedNetworkContract.useId before anything is
            // stored.
            val cursor = HouseSharedNetworkContract.useId(root.requireString("cursor"))
            val snapshot = when (mode) {
                "snapshot" -> {
                    root.requireExactKeys("ok", "schema", "mode", "cursor", "state")
                    root.requireObject("state")
                }
                "unchanged", "delta" -> {
                    // unchanged and delta need a baseline, and the reply's base must equal its
                    // cursor. Otherwise the exception is caught below and converted.
                    val base = requireNotNull(previous)
                    root.requireString("base", base.cursor)
                    if (mode == "unchanged") {
                        root.requireExactKeys("ok", "schema", "mode", "cursor", "base")
                        base.snapshot
                    } else {
                        root.requireExactKeys("ok", "schema", "mode", "cursor", "base", "changed", "removed")
                        mergeLinks(base.snapshot, root.requireArray("changed"), root.requireArray("removed"))
                    }
                }
                else -> throw HouseContractException()
            }
            // The baseline is replaced only after contract.snapshot accepts the merged state.
            return contract.snapshot(snapshot, engineId).also {
                previous = Baseline(cursor, input, snapshot)
            }
        } catch (error: HouseContractException) {
            throw HouseContractException()
        } catch (error: Exception) {
            throw HouseContractException()
        }
    }

    /**
     * Removals are applied before changes, and an id may appear only once across both lists. A
     * removed id must exist in the base. For example, base [a,b,c] with removed [b] and changed
     * [c',d] gives [a,c',d]: c' keeps c's position and d is appended.
     */
    private fun mergeLinks(snapshot: JSONObject, changed: JSONArray, removed: JSONArray): JSONObject {
        // Each list is capped at 1024 entries.
        require(changed.length() <= 1024 && removed.length() <= 1024)
        val baseLinks = snapshot.requireArray("links")
        val map = linkedMapOf<String, JSONObject>()
        repeat(baseLinks.length()) { index ->
            val link = baseLinks.requireObject(index)
            map[link.requireString("id")] = link
        }
        val seen = mutableSetOf<String>()
        repeat(removed.length()) {
            val id = HouseSharedNetworkContract.useId(removed.get(it) as String)
            require(seen.add(id) && map.remove(id) != null)
        }
        repeat(changed.length()) {
            val link = changed.requireObject(it)
            val id = HouseSharedNetworkContract.useId(link.requireString("id"))
            require(seen.add(id))
            map[id] = link
        }
        return JSONObject().also { result ->
            snapshot.keyNames().forEach { key -> result.put(key, snapshot.get(key)) }
            result.put("links", JSONArray(map.values.toList()))
        }
    }

    /**
     * Duplicate strings collapse into one.
     */
    private fun JSONArray.strings() = List(length()) { getString(it) }.toSet()

    private fun arrayChange(changes: JSONObject, key: String, ids: Set<String>) {
        // Sorting keeps the request the same for the same set of ids.
        if (ids.isNotEmpty()) changes.put(key, JSONArray(ids.sorted()))
    }

    private data class Baseline(
        val cursor: String,
        val input: JSONObject,
        val snapshot: JSONObject,
    )

    private companion object {
        const val SCHEMA = "dalratec.shared-network/v6"
    }
}
