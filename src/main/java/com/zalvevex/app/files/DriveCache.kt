package com.zalvevex.app.files

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

// Disk layout under root:
//   lists/  content/  thumbs/  roots/  staging/  uploads/  computers.json
// A single wipe-point for logout (clearAll).
class DriveCache(val root: File) {
    private val lists = dir("lists")
    private val roots = dir("roots")
    private val content = dir("content")
    private val staging = dir("staging")
    private val uploads = dir("uploads")
    val thumbs = dir("thumbs")
    private val computersFile = File(root, "computers.json")

    private fun dir(name: String) = File(root, name).apply { mkdirs() }

    // Stable 40-hex key over the NUL-joined parts (truncated SHA-256) — a local
    // cache key, not a security boundary.
    fun key(vararg parts: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The NUL separator keeps ("ab","c") and ("a","bc") from hashing alike.
        val d = md.digest(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
        return Blake3.hex(d).substring(0, 40)
    }

    // Atomic-ish write: tmp sibling then rename (same dir = same filesystem).
    @Synchronized
    fun writeText(f: File, text: String) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        // If renaming over an existing file fails, the target is deleted and the rename retried,
        // so readers can briefly find no file.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /**
     * Any read error is treated the same as a missing file.
     */
    private fun readText(f: File): String? = try { if (f.exists()) f.readText() else null } catch (e: Exception) { null }

    // ---- computers ----
    fun readComputers(): List<Computer> = try {
        // A missing file reads as an empty list, and one malformed entry empties the whole result.
        val a = JSONArray(readText(computersFile) ?: "[]")
        (0 until a.length()).map { val o = a.getJSONObject(it)
            // Only id and name are required; absent fields become "" or false.
            Computer(o.getString("id"), o.getString("name"),
                o.optString("runtime_type"), o.optString("status"), o.optBoolean("wakeable")) }
    } catch (e: Exception) { emptyList() }

    fun writeComputers(list: List<Computer>) {
        val a = JSONArray()
        for (c in list) a.put(JSONObject().put("id", c.id).put("name", c.name)
            .put("runtime_type", c.runtimeType).put("status", c.status).put("wakeable", c.wakeable))
        writeText(computersFile, a.toString())
    }

    // ---- roots / lists ----
    fun rootsFile(cid: String) = File(roots, key(cid) + ".json")
    fun readRoots(cid: String): String? = readText(rootsFile(cid))

    fun listFile(cid: String, rid: String, parent: String) = File(lists, key(cid, rid, parent) + ".json")
    fun readList(cid: String, rid: String, parent: String): JSONObject? =
        readText(listFile(cid, rid, parent))?.let { try { JSONObject(it) } catch (e: Exception) { null } }

    // ---- content ----
    fun contentFile(cid: String, iid: String) = File(content, key(cid, iid))
    private fun revFile(cid: String, iid: String) = File(content, key(cid, iid) + ".rev")

    // The revision a cached blob was fetched at, or null if not cached. The sidecar
    // is written with the content and cleared on eviction, so presence + rev agree.
    fun cachedRev(cid: String, iid: String): String? =
        if (contentFile(cid, iid).exists()) readText(revFile(cid, iid))?.trim() else null

    fun putContent(cid: String, iid: String, rev: String, src: File) {
        val dst = contentFile(cid, iid)
        dst.delete()
        // Rename fails across filesystems, so the fallback copies and then deletes the source.
        if (!src.renameTo(dst)) { src.copyTo(dst, overwrite = true); src.delete() }
        // Written after the blob. A crash in between leaves content without a sidecar, which
        // cachedRev reports as null, so the blob is re-fetched.
        writeText(revFile(cid, iid), rev)
        trim()
    }

    // Touch on open so LRU reflects reads, not just fills.
    fun touch(f: File) { f.setLastModified(System.currentTimeMillis()) }

    /**
     * Keyed by rev, so a partial download for one revision is never resumed for another. It lives
     * in content/, so trim counts it and may evict it.
     */
    fun partFile(cid: String, iid: String, rev: String) = File(content, key(cid, iid, rev) + ".part")

    // 1 GiB LRU. Evicting a file drops its .rev too so a re-read re-fetches.
    @Synchronized
    fun trim(cap: Long = CONTENT_CAP_BYTES) {
        val files = content.listFiles { f -> !f.name.endsWith(".rev") && !f.name.endsWith(".tmp") } ?: return
        var total = files.sumOf { it.length() }
        if (total <= cap) return
        // Oldest lastModified first, and touch moves read files to the back. With 1.2 GiB cached
        // against a 1 GiB cap, the oldest files are deleted until at most 1 GiB remains.
        val byOldest = files.sortedBy { it.lastModified() }
        for (f in byOldest) {
            if (total <= cap) break
            total -= f.length()
            f.delete()
            File(f.parentFile, f.name + ".rev").delete()
        }
    }

    fun newStaging(): File = File(staging, UUID.randomUUID().toString())

    // ---- upload ledger ----------------------------------------------------------
    // One JSON file per record under uploads/.

    private fun recordFile(id: String) = File(uploads, "$id.json")

    @Synchronized
    fun save(rec: UploadRecord) {
        // Stamped on every save, and pruneRecords ages records by this field.
        rec.updatedAt = System.currentTimeMillis()
        writeText(recordFile(rec.id), rec.toJson().toString())
    }

    @Synchronized
    fun record(id: String): UploadRecord? =
        readText(recordFile(id))?.let { try { UploadRecord.fromJson(JSONObject(it)) } catch (e: Exception) { null } }

    @Synchronized
    fun records(): List<UploadRecord> =
        uploads.listFiles { f -> f.name.endsWith(".json") }
            .orEmpty()
            // Unparseable records are skipped, never deleted.
            .mapNotNull { try { UploadRecord.fromJson(JSONObject(it.readText())) } catch (e: Exception) { null } }
            .sortedBy { it.createdAt }

    @Synchronized
    fun deleteRecord(rec: UploadRecord) {
        recordFile(rec.id).delete()
        // Also deletes the record's own file.
        rec.file.delete()
    }

    // Drop completed records older than a week; other records stay.
    fun pruneRecords() {
        // 604,800,000 ms.
        val week = 7 * 24 * 3600_000L
        val cutoff = System.currentTimeMillis() - week
        records().filter { it.state == "done" && it.updatedAt < cutoff }.forEach { deleteRecord(it) }
    }

    companion object {
        const val CONTENT_CAP_BYTES = 1L shl 30 // 1 GiB
    }

    // Single wipe-point for sign-out / account switch.
    fun clearAll() {
        // Removes everything under root, including computers.json. The directories are recreated
        // because the fields keep pointing at them.
        root.listFiles().orEmpty().forEach { it.deleteRecursively() }
        listOf(lists, roots, content, staging, uploads, thumbs).forEach { it.mkdirs() }
    }
}
