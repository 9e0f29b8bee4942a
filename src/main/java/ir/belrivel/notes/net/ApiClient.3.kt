package ir.belrivel.notes.net

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteShare
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.Published
import ir.belrivel.notes.data.RenamedLink
import ir.belrivel.notes.data.Task
import ir.belrivel.notes.util.parseRfc3339
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiClient {

    private val jsonType: MediaType

    private fun parseCollection(o: JSONObject): Collection {
        // A missing notes array yields an empty list, but any entry that is not an object makes
        // getJSONObject throw and fails the whole collection.
        val notes = o.optJSONArray("notes")
            ?.let { arr -> (0 until arr.length()).map { parseNote(arr.getJSONObject(it)) } }
            ?: emptyList()
        // The isNull check comes first because org.json's optString turns a JSON null into the
        // text "null"; a blank intro also becomes null.
        return Collection(
            o.getString("id"),
            o.optString("title"),
            if (o.isNull("intro")) null else o.optString("intro").takeIf { it.isNotBlank() },
            // Falls back to the number of embedded notes when the server omits the count.
            o.optInt("note_count", notes.size),
            notes,
            parseRfc3339(o.optString("updated_at")),
            parsePublished(o.optJSONObject("published")),
        )
    }

    /** PATCH /v1/notes/{id}/segments/{index} — replace the text of one segment. */
    fun updateNoteSegment(id: String, index: Int, text: String): Note {
        val body = JSONObject().put("text", text).toString().toRequestBody(jsonType)
        return parseNote(exec(authed(req("/v1/notes/$id/segments/$index").patch(body)).build()))
    }

    /** DELETE /v1/notes/{id} — delete a note. */
    fun deleteNote(id: String) {
        exec(authed(req("/v1/notes/$id").delete()).build())
    }

    /** POST /v1/notes/{id}/retry-transcription — retry the transcription. */
    fun retryTranscription(id: String) {
        // OkHttp needs a body for POST, so an empty one with no media type is sent and no
        // Content-Type header goes out.
        exec(authed(req("/v1/notes/$id/retry-transcription").post("".toRequestBody(null))).build())
    }

    /** POST /v1/notes/{id}/regenerate — regenerate the note. */
    fun regenerateNote(id: String) {
        exec(authed(req("/v1/notes/$id/regenerate").post("".toRequestBody(null))).build())
    }

    /** POST /v1/notes/{id}/jozve — request jozve generation. */
    fun generateJozve(id: String) {
        exec(authed(req("/v1/notes/$id/jozve").post("".toRequestBody(null))).build())
    }

    /** POST /v1/notes/{id}/share — create a share link. */
    fun createNoteShare(id: String): NoteShare {
        val o = exec(authed(req("/v1/notes/$id/share").post("".toRequestBody(null))).build())
        return NoteShare(o.optString("token"), o.optString("url"))
    }

    /** DELETE /v1/notes/{id}/share — revoke the share link. */
    fun revokeNoteShare(id: String) {
        exec(authed(req("/v1/notes/$id/share").delete()).build())
    }

    /**
     * POST /v1/notes/{id}/publish — publish the note.
     * A null or blank publisherName is left out of the request body.
     */
    fun publishNote(id: String, publisherName: String? = null): Published {
        val body = JSONObject().apply {
            if (!publisherName.isNullOrBlank()) put("publisher_name", publisherName)
        }.toString().toRequestBody(jsonType)
        val o = exec(
            authed(req("/v1/notes/$id/publish").post(body)).build(),
        )
        return Published(
            slug = o.optString("slug"),
            url = o.optString("url"),
            publishedAt = o.optString("published_at"),
            publisherName = if (o.isNull("publisher_name")) null else o.optString("publisher_name").ifBlank { null },
        )
    }

    /** DELETE /v1/notes/{id}/publish — remove the published page. */
    fun unpublishNote(id: String) {
        exec(authed(req("/v1/notes/$id/publish").delete()).build())
    }

    /**
     * PATCH /v1/notes/{id}/publish/slug — rename the public URL slug from `base` and
     * return the new link.
     */
    fun renameNoteSlug(id: String, base: String): RenamedLink {
        val body = JSONObject().put("base", base).toString().toRequestBody(jsonType)
        val o = exec(
            authed(req("/v1/notes/$id/publish/slug").patch(body)).build(),
        )
        return RenamedLink(slug = o.optString("slug"), url = o.optString("url"))
    }

    private fun parsePublished(o: JSONObject?): Published? {
        if (o == null) return null
        // publisher_name set to JSON null or a blank string both come back as null, never as
        // "null" or "".
        return Published(
            slug = o.optString("slug"),
            url = o.optString("url"),
            publishedAt = o.optString("published_at"),
            publisherName = if (o.isNull("publisher_name")) null else o.optString("publisher_name").ifBlank { null },
        )
    }

    /** GET /v1/tags — the user's tags. */
    fun listTags(): List<String> {
        return stringList(exec(authed(req("/v1/tags").get()).build()).optJSONArray("tags"))
    }

    /**
     * GET /v1/tags/usage — tags with per-tag counts of notes and tasks carrying them.
     * Entries with a blank name are dropped.
     */
    fun tagUsage(): List<TagUsage> {
        val arr = exec(authed(req("/v1/tags/usage").get()).build()).optJSONArray("tags")
            ?: return emptyList()
        // Entries that are not objects are skipped, and blank names are filtered out after
        // mapping, so the result can be shorter than the array.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            TagUsage(
                o.optString("name"),
                o.optInt("notes"),
                o.optInt("tasks"),
            )
        }.filter { it.name.isNotBlank() }
    }

    /**
     * POST /v1/tags/rename — rename tag [from] to [to]. Returns how many notes and tasks
     * were touched.
     */
    fun renameTag(from: String, to: String): TagChangeCount {
        // Both tags are sent as given, with no trimming or blank check on this side.
        val body = JSONObject().put("from", from).put("to", to)
            .toString().toRequestBody(jsonType)
        val o = exec(authed(req("/v1/tags/rename").post(body)).build())
        return TagChangeCount(o.optInt("notes"), o.optInt("tasks"))
    }

    /** POST /v1/tags/delete — remove tag [name] from every note and task that carries it. */
    fun deleteTag(name: String): TagChangeCount {
        val body = JSONObject().put("name", name).toString().toRequestBody(jsonType)
        val o = exec(authed(req("/v1/tags/delete").post(body)).build())
        return TagChangeCount(o.optInt("notes"), o.optInt("tasks"))
    }

    /**
     * Only id is required; getString throws JSONException if it is missing. Absent fields fall
     * back to "voice" for type, "ready" for status and "other" for category. The isNull guards
     * keep a JSON null from becoming the text "null". partialWasObject follows has(), which is
     * also true when partial is present as JSON null.
     */
    private fun parseNote(o: JSONObject): Note = Note(
        id = o.getString("id"),
        title = o.optString("title"),
        type = o.optString("type", "voice"),
        text = o.optString("text"),
        durationSec = o.optInt("duration_sec"),
        status = NoteStatus.from(o.optString("status", "ready")),
        failureReason = o.optNullableString("failure_reason"),
        sourceTranscriptionId = if (o.isNull("source_transcription_id")) null
            else o.optString("source_transcription_id").takeIf { it.isNotBlank() },
        cleanedText = o.optString("cleaned_text"),
        summary = o.optString("summary"),
        preview = o.optString("preview"),
        actionItems = stringList(o.optJSONArray("action_items")),
        keyPoints = stringList(o.optJSONArray("key_points")),
        createdAt = parseRfc3339(o.optString("created_at")),
        updatedAt = parseRfc3339(o.optString("updated_at")),
        category = o.optString("category", "other"),
        bodyMd = o.optString("body_md"),
        templateId = if (o.isNull("template_id")) null
            else o.optString("template_id").takeIf { it.isNotBlank() },
        jozveGenerated = o.optBoolean("jozve_generated"),
        enhancing = o.optBoolean("enhancing"),
        jozveFailed = o.optBoolean("jozve_failed"),
        tags = stringList(o.optJSONArray("tags")),
        share = o.optJSONObject("share")?.let {
            // The share object is read on its own, so any JSON object present here gives a
            // NoteShare even when token or url is empty.
            NoteShare(it.optString("token"), it.optString("url"))
        },
        published = parsePublished(o.optJSONObject("published")),
        speakerCount = o.optInt("speaker_count"),
        segments = parseSegments(o.optJSONArray("segments")),
        speakerNames = parseStringMap(o.optJSONObject("speaker_names")),
        speakerNameSuggestions = parseStringMap(o.optJSONObject("speaker_name_suggestions")),
        partial = parsePartial(o),
        partialWasObject = o.has("partial"),
    )

    // ── Tasks ────────────────────────────────────────────────────────────────

    fun listTasks(status: String = "open", tag: String? = null): List<Task> {
        // URLEncoder does form-style encoding, so status "open" and tag "to do" give
        // "/v1/tasks?status=open&tag=to+do". A null or blank tag adds no tag parameter.
        val path = buildString {
            append("/v1/tasks?status=").append(URLEncoder.encode(status, "UTF-8"))
            if (!tag.isNullOrBlank()) append("&tag=").append(URLEncoder.encode(tag, "UTF-8"))
        }
        // A response without a tasks array is read as an empty list.
        val arr = exec(authed(req(path).get()).build()).optJSONArray("tasks") ?: JSONArray()
        // Any entry that is not an object throws JSONException and fails the whole list.
        return (0 until arr.length()).map { parseTask(arr.getJSONObject(it)) }
    }

    /**
     * Tags are left out of the body when the list is empty.
     */
    fun createTask(text: String, tags: List<String> = emptyList()): Task {
        val body = JSONObject().put("text", text)
            .apply { if (tags.isNotEmpty()) put("tags", JSONArray(tags)) }
            .toString().toRequestBody(jsonType)
        return parseTask(exec(authed(req("/v1/tasks").post(body)).build()))
    }

    fun updateTask(
        id: String,
        done: Boolean? = null,
        text: String? = null,
        tags: List<String>? = null,
    ): Task {
        // Only non-null arguments go into the body, so updateTask(id, done = true) sends just
        // {"done":true}. Unlike createTask, an empty tags list is sent here as [].
        val body = JSONObject().apply {
            if (done != null) put("done", done)
            if (text != null) put("text", text)
            if (tags != null) put("tags", JSONArray(tags))
        }.toString().toRequestBody(jsonType)
        return parseTask(exec(authed(req("/v1/tasks/$id").patch(body)).build()))
    }

    fun deleteTask(id: String) {
        exec(authed(req("/v1/tasks/$id").delete()).build())
    }

    fun listTaskTags(): List<String> =
        stringList(exec(authed(req("/v1/tasks/tags").get()).build()).optJSONArray("tags"))

    /**
     * Only a missing id throws; every other field has a default. Origin defaults to "manual".
     */
    @Throws(JSONException::class)
    private fun parseTask(o: JSONObject): Task = Task(
        id = o.getString("id"),
        noteId = if (o.isNull("note_id")) null else o.optString("note_id").takeIf { it.isNotBlank() },
        noteTitle = if (o.isNull("note_title")) null else o.optString("note_title").takeIf { it.isNotBlank() },
        text = o.optString("text"),
        done = o.optBoolean("done"),
        tags = stringList(o.optJSONArray("tags")),
        origin = o.optString("origin", "manual"),
        createdAt = parseRfc3339(o.optString("created_at")),
        updatedAt = parseRfc3339(o.optString("updated_at")),
    )

    /**
     * A null array gives an empty list. Blank entries are dropped, so ["a", "", " "] becomes
     * ["a"].
     */
    private fun stringList(arr: JSONArray?): List<String> =
        arr?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } }
            ?: emptyList()
}
