/*
 * Keeps the upload queue in memory as three state flows and persists it as a JSON array in the
 * app's files directory. attach must run first: it stores the application context and loads the
 * file. Before that, file() is null, so saves write nothing, and any changes made in memory are
 * replaced when attach loads the file. Every change goes through mutate, which applies it under
 * one lock, sorts by createdAt, republishes all flows and rewrites the whole file.
 */
package ir.belrivel.notes.data

import android.content.Context
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.upload.UploadStatus
import ir.belrivel.notes.upload.isPartialTail
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object UploadQueueStore {
    private var appContext: Context? = null
    private val _items = MutableStateFlow<List<UploadQueueItem>>(emptyList())
    /** All tasks in one queue (single source of truth for persistence). */
    val items: StateFlow<List<UploadQueueItem>> = _items.asStateFlow()

    /** Tasks that are not partial tails. */
    private val _outbox = MutableStateFlow<List<UploadQueueItem>>(emptyList())
    val outbox: StateFlow<List<UploadQueueItem>> = _outbox.asStateFlow()

    /** Partial / incomplete tails kept as the same task. */
    private val _partialTails = MutableStateFlow<List<UploadQueueItem>>(emptyList())
    val partialTails: StateFlow<List<UploadQueueItem>> = _partialTails.asStateFlow()

    private val lock = Any()

    /**
     * Splits the list with isPartialTail, so each item lands in exactly one of outbox or
     * partialTails, in the same order as items.
     */
    private fun publish(list: List<UploadQueueItem>) {
        _items.value = list
        _outbox.value = list.filter { !isPartialTail(it) }
        _partialTails.value = list.filter { isPartialTail(it) }
    }

    fun attach(context: Context) {
        synchronized(lock) {
            // Later calls return early, so the file is read once and later contexts are ignored.
            if (appContext != null) return
            appContext = context.applicationContext
            publish(load())
        }
    }

    /**
     * Reads the last published snapshot without taking the lock.
     */
    fun get(id: String): UploadQueueItem? = _items.value.firstOrNull { it.id == id }

    fun add(item: UploadQueueItem) {
        // Drops any item with the same id before appending, so ids stay unique; mutate then
        // re-sorts, so position follows createdAt rather than insertion.
        mutate { list ->
            list.filter { it.id != item.id } + item
        }
    }

    fun remove(id: String) {
        mutate { list -> list.filter { it.id != id } }
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites the file.
     */
    fun update(id: String, patch: UploadQueueItem.() -> UploadQueueItem) {
        mutate { list -> list.map { if (it.id == id) it.patch() else it } }
    }

    fun setStatus(
        id: String,
        status: UploadStatus,
        lastError: String? = null,
        attempts: Int? = null,
        lastMessage: String? = null,
    ) {
        // A null attempts keeps the current count, but a null lastError or lastMessage clears the
        // stored value. For example, setStatus(id, status) after a failure wipes the previous
        // error.
        update(id) {
            copy(
                status = status,
                lastError = lastError,
                attempts = attempts ?: this.attempts,
                lastMessage = lastMessage,
            )
        }
    }

    private fun mutate(f: (List<UploadQueueItem>) -> List<UploadQueueItem>) {
        synchronized(lock) {
            // sortedBy is stable, so items with equal createdAt keep their relative order.
            val next = f(_items.value).sortedBy { it.createdAt }
            publish(next)
            save(next)
        }
    }

    private fun file(): File? {
        val ctx = appContext ?: return null
        return File(ctx.filesDir, "upload-queue.json")
    }

    /**
     * A malformed row, or a row without an id, is skipped; the other rows still load.
     */
    private fun load(): List<UploadQueueItem> = runCatching {
        // Any failure reading or parsing the file as a whole yields an empty queue.
        val f = file() ?: return@runCatching emptyList()
        if (!f.exists()) return@runCatching emptyList()
        val arr = JSONArray(f.readText())
        buildList {
            for (i in 0 until arr.length()) {
                // fromJson throws when "id" is missing because it uses getString; that row alone
                // is dropped.
                runCatching { fromJson(arr.getJSONObject(i)) }.getOrNull()?.let { add(it) }
            }
        }.sortedBy { it.createdAt }
    }.getOrDefault(emptyList())

    private fun save(items: List<UploadQueueItem>) {
        // Write failures are swallowed; the flows already hold the new list, so memory and disk
        // can differ until the next successful save.
        runCatching {
            val arr = JSONArray()
            for (item in items) arr.put(toJson(item))
            file()?.writeText(arr.toString())
        }
    }

    internal fun toJson(i: UploadQueueItem): JSONObject = JSONObject().apply {
        put("id", i.id)
        put("request_id", i.requestId)
        put("audio_path", i.audioPath)
        put("filename", i.filename)
        put("duration_sec", i.durationSec)
        put("created_at", i.createdAt)
        put("status", i.status.wire)
        put("attempts", i.attempts)
        // Nulls are written as JSON null so that fromJson's isNull checks read them back as null.
        put("last_error", i.lastError ?: JSONObject.NULL)
        put("last_message", i.lastMessage ?: JSONObject.NULL)
        put("transcription_id", i.transcriptionId ?: JSONObject.NULL)
        put("append_to_note_id", i.appendToNoteId ?: JSONObject.NULL)
        // False flags and zero stalled runs are omitted; fromJson's defaults restore them.
        if (i.isWholeVideo) put("is_whole_video", true)
        i.captureMethod?.let { put("capture_method", it) }
        i.templateId?.let { put("template_id", it) }
        i.collectionId?.let { put("collection_id", it) }
        // Durable-upload lifecycle fields; optional ones are written only when set.
        i.uploadId?.let { put("upload_id", it) }
        if (i.directUnavailable) put("direct_unavailable", true)
        if (i.stalledRuns > 0) put("stalled_runs", i.stalledRuns)
        i.lastNeedMinutes?.let { put("last_need_minutes", it) }
        i.lastRemainingMinutes?.let { put("last_remaining_minutes", it) }
        i.firstMinutes?.let { put("first_minutes", it) }
        i.startSec?.let { put("start_sec", it) }
        i.sentAt?.let { put("sent_at", it) }
    }

    /**
     * A missing status falls back to "queued" and missing numbers fall back to 0. The four
     * nullable ids and messages treat blank as null, while the capture, template, collection and
     * upload ids treat only the empty string as null.
     */
    internal fun fromJson(o: JSONObject): UploadQueueItem = UploadQueueItem(
        id = o.getString("id"),
        requestId = o.optString("request_id"),
        audioPath = o.optString("audio_path"),
        filename = o.optString("filename"),
        durationSec = o.optInt("duration_sec"),
        createdAt = o.optLong("created_at"),
        status = UploadStatus.from(o.optString("status", "queued")),
        attempts = o.optInt("attempts"),
        lastError = if (o.isNull("last_error")) null else o.optString("last_error").takeIf { it.isNotBlank() },
        lastMessage = if (o.isNull("last_message")) null else o.optString("last_message").takeIf { it.isNotBlank() },
        transcriptionId = if (o.isNull("transcription_id")) null else o.optString("transcription_id").takeIf { it.isNotBlank() },
        appendToNoteId = if (o.isNull("append_to_note_id")) null else o.optString("append_to_note_id").takeIf { it.isNotBlank() },
        isWholeVideo = o.optBoolean("is_whole_video", false),
        captureMethod = o.optString("capture_method").takeIf { it.isNotEmpty() },
        templateId = o.optString("template_id").takeIf { it.isNotEmpty() },
        collectionId = o.optString("collection_id").takeIf { it.isNotEmpty() },
        // Legacy rows lack these → defaults.
        uploadId = o.optString("upload_id").takeIf { it.isNotEmpty() },
        directUnavailable = o.optBoolean("direct_unavailable", false),
        stalledRuns = o.optInt("stalled_runs", 0),
        lastNeedMinutes = o.optIntOrNull("last_need_minutes"),
        lastRemainingMinutes = o.optIntOrNull("last_remaining_minutes"),
        firstMinutes = o.optIntOrNull("first_minutes"),
        startSec = o.optIntOrNull("start_sec"),
        sentAt = if (o.has("sent_at") && !o.isNull("sent_at")) o.optLong("sent_at") else null,
    )

    /**
     * Separates an absent or null key from a stored 0, which optInt alone would conflate.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null
}
