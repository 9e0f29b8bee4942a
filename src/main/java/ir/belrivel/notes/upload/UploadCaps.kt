package ir.belrivel.notes.upload

import org.json.JSONObject

/**
 * The current server-provided upload caps. The conservative [DEFAULT] applies until caps are
 * loaded from the server or from the persisted copy.
 */
object UploadCaps {
    /**
     * One MB here is 1048576 bytes, so the 200 MB defaults are 209715200 bytes.
     */
    const val MB = 1048576L

    // Default used until real caps are known.
    val DEFAULT = UploadCapsValue(
        direct = false,
        maxBytes = 200L * MB,
        legacyMaxBytes = 200L * MB,
        maxMinutes = 300,
    )

    /**
     * The whole value is replaced in one reference swap, so a reader never sees fields from two
     * different updates.
     */
    @Volatile private var current: UploadCapsValue = DEFAULT

    fun current(): UploadCapsValue = current

    // True once caps were parsed from the server or from the persisted copy.
    @Volatile var loaded = false
        private set

    /** Persists the most recent upload caps JSON so the next cold start can use them. */
    interface Storage {
        fun read(): String?
        fun write(json: String)
    }

    @Volatile private var storage: Storage? = null

    // One-time hydration from the persisted copy; unreadable data keeps the current caps. Idempotent.
    fun attach(storage: Storage) {
        // Only the first store attaches and hydrates; later calls, even with a different store,
        // are ignored.
        if (UploadCaps.storage != null) return
        UploadCaps.storage = storage
        // A failed read or malformed JSON yields null, which parse turns into null, leaving the
        // current caps.
        val value = parse(runCatching { storage.read()?.let { JSONObject(it) } }.getOrNull())
        if (value != null) {
            current = value
            loaded = true
        }
    }

    /**
     * Applies an `upload` caps object with [parse] and persists it. A missing or non-positive field
     * falls back to the [DEFAULT] value of that field; a null object is ignored.
     */
    fun update(upload: JSONObject?) {
        val value = parse(upload) ?: return
        current = value
        loaded = true
        // Before attach the store is null and nothing is persisted. A failed write is ignored, and
        // the in-memory caps stay applied.
        runCatching { storage?.write(upload.toString()) }
    }
    /**
     * A missing, zero or negative field takes the default: "max_bytes": -1 gives 200 MB.
     */
    private fun JSONObject.parsePos(key: String, default: Long): Long = optLong(key, 0L).let { if (it <= 0L) default else it }
    fun parse(o: JSONObject?): UploadCapsValue? {
        val u = o ?: return null
        val d = DEFAULT
        return UploadCapsValue(
            direct = u.optBoolean("direct", false),
            maxBytes = u.parsePos("max_bytes", d.maxBytes),
            legacyMaxBytes = u.parsePos("legacy_max_bytes", d.legacyMaxBytes),
            maxMinutes = u.parsePos("max_minutes", d.maxMinutes.toLong()).toInt(),
            partialMinMinutes = u.optInt("partial_min_minutes", 0).takeIf { it > 0 },
        )
    }

    /** Test-only: restore the default and forget the loaded state and attached store. */
    fun resetForTest() {
        current = DEFAULT
        storage = null; loaded = false
    }
}
