/*
 * Holds the bookkeeping for one pending upload: its destination, the staged local copy, its
 * progress state and retry count. It also round-trips that data through JSON. toJson writes unset
 * nullable fields as JSON null, and fromJson reads them back as Kotlin null, so a record written
 * and then parsed keeps the same values.
 */
package com.zalvevex.app.files

import java.io.File
import org.json.JSONObject

class UploadRecord(
    val id: String,
    val computerId: String,
    val rootId: String,
    val parentId: String,
    var name: String,
    val mime: String,
    var itemId: String?,
    var baseRev: String?,
    /** Path of the staged copy. */
    val staging: String,
    var state: String,
    var sessionId: String? = null,
    var resultItemId: String? = null,
    var error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var attempts: Int = 0,
) {
    /**
     * A new File is built from staging on each access.
     */
    val file: File get() = File(staging)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("computer_id", computerId).put("root_id", rootId)
        .put("parent_id", parentId).put("name", name).put("mime", mime)
        .put("item_id", itemId ?: JSONObject.NULL).put("base_rev", baseRev ?: JSONObject.NULL)
        .put("staging", staging).put("state", state)
        .put("session_id", sessionId ?: JSONObject.NULL)
        .put("result_item_id", resultItemId ?: JSONObject.NULL)
        .put("error", error ?: JSONObject.NULL)
        .put("created_at", createdAt).put("updated_at", updatedAt)
        .put("attempts", attempts)

    companion object {
        // isNull is true for both a missing key and a JSON null, so either case yields Kotlin null
        // rather than whatever optString returns.
        private fun str(o: JSONObject, k: String) = if (o.isNull(k)) null else o.optString(k)

        // The id, placement, name, staging and state must be present, or getString throws. A
        // missing mime falls back to octet-stream, and missing timestamps or attempts become 0,
        // not the current time.
        fun fromJson(o: JSONObject) = UploadRecord(
            id = o.getString("id"), computerId = o.getString("computer_id"),
            rootId = o.getString("root_id"), parentId = o.getString("parent_id"),
            name = o.getString("name"), mime = o.optString("mime", "application/octet-stream"),
            itemId = str(o, "item_id"), baseRev = str(o, "base_rev"),
            staging = o.getString("staging"), state = o.getString("state"),
            sessionId = str(o, "session_id"), resultItemId = str(o, "result_item_id"),
            error = str(o, "error"),
            createdAt = o.optLong("created_at"), updatedAt = o.optLong("updated_at"),
            attempts = o.optInt("attempts"),
        )
    }
}
