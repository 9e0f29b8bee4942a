/*
 * Writes the notes list as one JSON array to notes.json in the app's files directory, and reads it
 * back. save turns each Note into JSON through toJson and segmentsToJson. load parses each array
 * element through fromJson, which rebuilds lists and maps with the string and segment helpers. The
 * keys toJson writes must match the keys fromJson reads, so a new field needs both sides changed.
 */
package ir.belrivel.notes.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the notes list to app-private storage so it can be shown instantly
 * on the next launch. Best-effort — any IO/parse failure silently yields an
 * empty cache.
 */
object NotesCache {
    private fun file(context: Context): File = File(context.filesDir, "notes.json")

    /**
     * Returns an empty list when the file is absent or when anything throws, so one entry without
     * "id" makes the whole load come back empty.
     */
    fun load(context: Context): List<Note> = runCatching {
        val f = file(context)
        if (!f.exists()) return@runCatching emptyList()
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /**
     * Each call overwrites the file with the full list, and any failure is swallowed without being
     * reported.
     */
    fun save(context: Context, notes: List<Note>) {
        runCatching {
            val arr = JSONArray().apply { notes.forEach { put(toJson(it)) } }
            file(context).writeText(arr.toString())
        }
    }

    private fun toJson(n: Note): JSONObject = JSONObject().apply {
        put("id", n.id); put("title", n.title); put("type", n.type); put("text", n.text)
        put("duration_sec", n.durationSec); put("status", n.status.wire)
        // A null id is written as JSON null so that fromJson's isNull check turns it back into
        // null instead of a string.
        put("source_transcription_id", n.sourceTranscriptionId ?: JSONObject.NULL)
        put("cleaned_text", n.cleanedText); put("summary", n.summary); put("preview", n.preview)
        put("action_items", JSONArray(n.actionItems)); put("key_points", JSONArray(n.keyPoints))
        put("category", n.category); put("body_md", n.bodyMd)
        put("template_id", n.templateId ?: JSONObject.NULL)
        put("speaker_count", n.speakerCount)
        put("segments", segmentsToJson(n.segments))
        put("speaker_names", JSONObject(n.speakerNames))
        put("speaker_name_suggestions", JSONObject(n.speakerNameSuggestions))
        // The partial key is left out when there is no partial, and fromJson's optJSONObject then
        // yields null.
        n.partial?.let { put("partial", JSONObject().put("covered_sec", it.coveredSec).put("source_sec", it.sourceSec)) }
        put("created_at", n.createdAt); put("updated_at", n.updatedAt)
    }

    private fun segmentsToJson(segs: List<SpeakerSegment>): JSONArray =
        JSONArray().apply {
            segs.forEach {
                put(JSONObject().put("speaker", it.speaker).put("start_sec", it.startSec)
                    .put("end_sec", it.endSec).put("text", it.text))
            }
        }

    private fun segmentsFromJson(arr: JSONArray?): List<SpeakerSegment> {
        if (arr == null) return emptyList()
        // Elements that are not objects are skipped, missing times default to 0.0 and missing
        // strings default to empty.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            SpeakerSegment(o.optString("speaker"), o.optDouble("start_sec", 0.0),
                o.optDouble("end_sec", 0.0), o.optString("text"))
        }
    }

    private fun stringMap(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        // Each key maps to its value read as a string, so a numeric value such as 3 comes back as
        // "3".
        return o.keys().asSequence().associateWith { o.optString(it) }
    }

    /**
     * Missing keys fall back to defaults: type "voice", status "ready" (which gives Ready),
     * category "other", zero for numbers and empty for strings. A blank template or source id
     * becomes null.
     */
    private fun fromJson(o: JSONObject): Note = Note(
        id = o.getString("id"),
        title = o.optString("title"),
        type = o.optString("type", "voice"),
        text = o.optString("text"),
        durationSec = o.optInt("duration_sec"),
        status = NoteStatus.from(o.optString("status", "ready")),
        sourceTranscriptionId = if (o.isNull("source_transcription_id")) null
        else o.optString("source_transcription_id").ifBlank { null },
        cleanedText = o.optString("cleaned_text"),
        summary = o.optString("summary"),
        preview = o.optString("preview"),
        actionItems = stringList(o.optJSONArray("action_items")),
        keyPoints = stringList(o.optJSONArray("key_points")),
        category = o.optString("category", "other"),
        bodyMd = o.optString("body_md"),
        templateId = if (o.isNull("template_id")) null else o.optString("template_id").ifBlank { null },
        speakerCount = o.optInt("speaker_count"),
        segments = segmentsFromJson(o.optJSONArray("segments")),
        speakerNames = stringMap(o.optJSONObject("speaker_names")),
        speakerNameSuggestions = stringMap(o.optJSONObject("speaker_name_suggestions")),
        partial = o.optJSONObject("partial")?.let { Partial(it.optInt("covered_sec"), it.optInt("source_sec")) },
        createdAt = o.optLong("created_at"),
        updatedAt = o.optLong("updated_at"),
    )

    private fun stringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // Blank entries are dropped, so ["a", "", " "] loads as ["a"].
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
    }
}
