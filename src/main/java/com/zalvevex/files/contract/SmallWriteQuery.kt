package com.zalvevex.files.contract

/** Parameters of a small write. */
data class SmallWriteQuery(
    @Wire(name = "parent_id") val parentId: String,
    @Wire(name = "name") val name: String,
    @Wire(name = "base_rev") val baseRev: String? = null,
    @Wire(name = "on_conflict") val onConflict: OnConflict? = null,
    @Wire(name = "device_name") val deviceName: String? = null,
    @Wire(name = "utc_offset_minutes") val utcOffsetMinutes: Long? = null,
)
