// STAND-IN for the backend's notes side: uploads (part URLs on this server, which stores the bytes),
// transcriptions, notes, segments, speakers, tags, tasks, templates, collections, sharing and
// publishing. Speech-to-text and summaries are a plain stand-in: after StandInServer.processingMs a
// take becomes a ready note whose text, summary, action items and segments are made from what was
// uploaded (its file name, size and duration). State is in memory.
package ir.belrivel.notes.stubs

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil

private val w: World get() = StandInServer.world
private val NULL = JSONObject.NULL
internal const val MAX_BYTES = 200L * 1048576
internal const val LEGACY_MAX_BYTES = 100L * 1048576
internal const val MAX_MINUTES = 300
internal const val PARTIAL_MIN_MINUTES = 5
/** Bytes of audio per second when a take carries no duration (128 kbps). */
private const val BYTES_PER_SEC = 16_000
private const val MAX_OPEN_UPLOADS = 5

/** What was uploaded. */
class Source(val name: String, val size: Long, val durationSec: Int)

/** Seconds [from]..[to] of [src], placed at [at] seconds in the note. */
class Piece(val src: Source, val from: Int, val to: Int, val at: Int)

class Seg(val speaker: String, val start: Double, val end: Double, var text: String) {
    fun json() = JSONObject().put("speaker", speaker).put("start_sec", start).put("end_sec", end).put("text", text)
}

class Pub(val slug: String, val url: String, val publisherName: String?, val at: Long = now()) {
    fun json() = JSONObject().put("slug", slug).put("url", url).put("published_at", rfc(at)).put("publisher_name", publisherName ?: NULL)
}

class Note(val id: String, val accountId: String, val transcriptionId: String) {
    var title = ""
    var text = ""
    var cleanedText = ""
    var summary = ""
    var bodyMd = ""
    var durationSec = 0
    var status = "transcribing"
    var failureReason: String? = null
    var actionItems = listOf<String>()
    var keyPoints = listOf<String>()
    val createdAt = now()
    var updatedAt = createdAt
    var templateId: String? = null
    var jozveGenerated = false
    var enhancing = false
    var tags = listOf<String>()
    var share: Pair<String, String>? = null
    var pub: Pub? = null
    val segments = mutableListOf<Seg>()
    val speakerNames = LinkedHashMap<String, String>()
    var partial: Pair<Int, Int>? = null          // covered_sec to source_sec
    val pieces = mutableListOf<Piece>()
    var audioGone = false
    var workSince = 0L
    var work: (() -> Unit)? = null
    val inProgress get() = status == "transcribing" || status == "extracting"
    /** Transcribing, extracting or making its jozve: no rebuild starts meanwhile. */
    val busy get() = inProgress || enhancing
    /** From the note's built-in template (or the one its own template was made from), as the summary takes it. */
    val category get() = when (w.templates[templateId]?.let { it.originBuiltinId ?: it.id }) {
        "builtin_lecture" -> "lecture"; "builtin_meeting" -> "meeting"; "builtin_interview" -> "interview"; else -> "other"
    }

    fun partialJson(): Any = partial?.let { JSONObject().put("covered_sec", it.first).put("source_sec", it.second) } ?: NULL

    fun json(): JSONObject = JSONObject().put("id", id).put("title", title).put("type", "voice").put("text", text)
        .put("duration_sec", durationSec).put("status", status).put("failure_reason", failureReason ?: NULL)
        .put("source_transcription_id", transcriptionId).put("cleaned_text", cleanedText).put("summary", summary)
        .put("preview", summary.take(80)).put("action_items", JSONArray(actionItems)).put("key_points", JSONArray(keyPoints))
        .put("created_at", rfc(createdAt)).put("updated_at", rfc(updatedAt)).put("category", category).put("body_md", bodyMd)
        .put("template_id", templateId ?: NULL).put("jozve_generated", jozveGenerated).put("enhancing", enhancing)
        .put("jozve_failed", false).put("tags", JSONArray(tags))
        .put("share", share?.let { JSONObject().put("token", it.first).put("url", it.second) } ?: NULL)
        .put("published", pub?.json() ?: NULL).put("speaker_count", segments.map { it.speaker }.distinct().size)
        .put("segments", segments.json { it.json() }).put("speaker_names", JSONObject(speakerNames as Map<*, *>))
        .put("speaker_name_suggestions", JSONObject()).put("partial", partialJson())

    /** Runs [job] once the processing time has passed (see World.settle). */
    fun later(job: () -> Unit) {
        workSince = now()
        work = { job(); updatedAt = now() }
    }
}

class Transcription(val id: String, val accountId: String, val requestId: String, val noteId: String) {
    var status = "transcribing"
    var text: String? = null
    var error: String? = null
}

class Upload(val id: String, val accountId: String, val j: JSONObject, val partSize: Long) {
    val size = j.optLong("size")
    val count = maxOf(1, ((size + partSize - 1) / partSize).toInt())
    val parts = HashMap<Int, ByteArray>()
    var sig = token()
    var transcriptionId: String? = null
    fun sizeOf(n: Int) = minOf(partSize, size - (n - 1) * partSize)
}

class Template(val id: String, val accountId: String?, val originBuiltinId: String? = null) {
    var name = ""
    var prompt = ""
    var extractActions = true
    var offersJozve = false
    var detailLevel = "standard"
    var outputLanguage = "fa"
    var blocks = JSONArray()
    var style: String? = null

    fun json() = JSONObject().put("id", id).put("name", name).put("prompt", prompt).put("is_builtin", accountId == null)
        .put("origin_builtin_id", originBuiltinId ?: NULL).put("extract_actions", extractActions).put("offers_jozve", offersJozve)
        .put("detail_level", detailLevel).put("output_language", outputLanguage).put("blocks", blocks).put("style", style ?: NULL)

    fun edit(j: JSONObject): Template {
        if (j.has("name")) name = j.optString("name").trim()
        need(name.isNotEmpty(), 400, "invalid_name", "a template needs a name")
        extractActions = j.optBoolean("extract_actions", extractActions)
        detailLevel = j.optString("detail_level", detailLevel)
        outputLanguage = j.optString("output_language", outputLanguage)
        need(detailLevel in setOf("compact", "standard", "full") && outputLanguage in setOf("fa", "en", "auto"),
            400, "invalid_template", "unknown detail level or output language")
        j.optJSONArray("blocks")?.let { b ->
            need(b.objects().all { it.optString("title").isNotBlank() && it.optString("shape") in setOf("list", "paragraph") },
                400, "invalid_block", "each block needs a title and a list or paragraph shape")
            blocks = b
            style = j.optNullable("style")
        }
        if (j.has("prompt")) prompt = j.optString("prompt")
        return this
    }
}

private val PRESETS = listOf(
    arrayOf("summary", "خلاصه", "paragraph", "چند جمله از آنچه گفته شد"),
    arrayOf("decisions", "تصمیم‌ها", "list", "تصمیم‌هایی که گرفته شد"),
    arrayOf("action_items", "کارها", "list", "کارهایی که باید انجام شود، با مسئولش"),
    arrayOf("questions", "پرسش‌های باز", "list", "پرسش‌هایی که بی‌پاسخ ماند"),
)

private fun preset(key: String) = PRESETS.first { it[0] == key }.let {
    JSONObject().put("id", key).put("title", it[1]).put("instruction", it[3]).put("shape", it[2]).put("preset", key)
}

internal fun builtins(): List<Template> = listOf(
    Template("builtin_general", null).apply { name = "عمومی"; blocks = JSONArray().put(preset("summary")).put(preset("action_items")) },
    Template("builtin_meeting", null).apply { name = "جلسه"; detailLevel = "full"; blocks = JSONArray().put(preset("decisions")).put(preset("action_items")) },
    Template("builtin_lecture", null).apply { name = "کلاس و درس"; extractActions = false; offersJozve = true },
    Template("builtin_interview", null).apply { name = "مصاحبه"; extractActions = false; detailLevel = "compact"; blocks = JSONArray().put(preset("questions")) },
)

class Collection(val id: String, val accountId: String) {
    var title = ""
    var intro: String? = null
    val noteIds = mutableListOf<String>()
    var updatedAt = now()
    var pub: Pub? = null
    fun json(): JSONObject {
        val notes = noteIds.mapNotNull { w.notes[it] }
        return JSONObject().put("id", id).put("title", title).put("intro", intro ?: NULL).put("note_count", notes.size)
            .put("notes", notes.json { it.json() }).put("updated_at", rfc(updatedAt)).put("published", pub?.json() ?: NULL)
    }
}

class Task(val id: String, val accountId: String, var noteId: String?, var text: String, var tags: List<String>, val origin: String) {
    var done = false
    val createdAt = now()
    var updatedAt = createdAt
    fun json() = JSONObject().put("id", id).put("note_id", noteId ?: NULL).put("note_title", noteId?.let { w.notes[it]?.title } ?: NULL)
        .put("text", text).put("done", done).put("tags", JSONArray(tags)).put("origin", origin)
        .put("created_at", rfc(createdAt)).put("updated_at", rfc(updatedAt))
}

// ── The speech and summary stand-in ──

/** One segment per ~20 s of the piece, two speakers taking turns from a minute on. */
private fun hear(p: Piece): List<Seg> {
    val len = p.to - p.from
    if (len <= 0) return emptyList()
    val n = (len / 20).coerceIn(1, 8)
    val speakers = if (len >= 60) 2 else 1
    val step = len.toDouble() / n
    val bytes = p.src.size * len / maxOf(1, p.src.durationSec) / n
    return (0 until n).map { i ->
        val s = p.at + i * step
        Seg(('A' + i % speakers).toString(), s, s + step,
            "بخش ${i + 1} از «${p.src.name}»: ثانیه‌ی ${(p.from + i * step).toInt()} تا ${(p.from + (i + 1) * step).toInt()}، $bytes بایت صدا.")
    }
}

/** Summary, key points (by the template's detail level) and action items, which become tasks. */
private fun summarize(n: Note) {
    val t = w.templates[n.templateId] ?: w.templates.getValue("builtin_general")
    val speakers = n.segments.map { it.speaker }.distinct().size
    n.summary = if (n.segments.isEmpty()) "" else "${n.durationSec} ثانیه صدا در ${n.segments.size} بخش با $speakers گوینده، با قالب «${t.name}»."
    val points = when (t.detailLevel) { "compact" -> 1; "full" -> n.segments.size; else -> 3 }
    n.keyPoints = n.segments.take(points).map { it.text }
    n.actionItems = if (t.extractActions) n.segments.take(3).map { "مرور بخش ثانیه‌ی ${it.start.toInt()} در «${n.title}»" } else emptyList()
    w.tasks.values.removeAll { it.noteId == n.id && it.origin == "note" }
    n.actionItems.forEach { Task(w.id("task"), n.accountId, n.id, it, n.tags, "note").also { t -> w.tasks[t.id] = t } }
    // The body: a section for each of the template's blocks (one section of key points, under the template's name,
    // where it has none).
    val blocks = (0 until t.blocks.length()).map { t.blocks.getJSONObject(it) }
    n.bodyMd = if (n.segments.isEmpty()) "" else blocks.ifEmpty { listOf(JSONObject().put("title", t.name)) }.joinToString("\n\n") { b ->
        "## ${b.optString("title")}\n\n" + when {
            b.optString("shape") == "paragraph" -> n.summary
            b.optString("preset") == "action_items" -> n.actionItems.joinToString("\n") { "- $it" }
            else -> n.keyPoints.joinToString("\n") { "- $it" }
        }
    }
    n.status = if (n.segments.isEmpty()) "empty" else "ready"
}

/** The note's summary and body are made again (with its template as it is now) after the processing time. */
private fun rebuild(n: Note) {
    n.status = "extracting"
    n.later { summarize(n) }
}

/** After the processing time, the note gets the transcript of [pieces] (all of it when [redo]). */
private fun transcribe(n: Note, tr: Transcription, pieces: List<Piece>, redo: Boolean = false) {
    if (!redo) n.pieces += pieces
    n.later {
        val segs = pieces.flatMap(::hear)
        if (redo) n.segments.clear()
        n.segments += segs
        n.text = n.segments.joinToString("\n") { it.text }
        n.cleanedText = n.text
        if (pieces.any { it.from > 0 }) n.partial = null
        summarize(n)
        tr.status = "done"
        tr.text = segs.joinToString("\n") { it.text }
    }
}

// ── Helpers ──

private fun note(c: Call): Note =
    w.notes[c.params[0]]?.takeIf { it.accountId == c.account.id } ?: throw Fail(404, "not_found", "no such note")

private fun collection(c: Call) =
    w.collections[c.params[0]]?.takeIf { it.accountId == c.account.id } ?: throw Fail(404, "not_found", "no such collection")

private fun task(c: Call) = w.tasks[c.params[0]]?.takeIf { it.accountId == c.account.id } ?: throw Fail(404, "not_found", "no such task")

private fun tags(a: JSONArray?) = a.strings().map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/** Charges the minutes of [seconds] (rounded up); 402 insufficient_minutes when short. */
private fun charge(a: Account, seconds: Int) {
    val need = ceil(seconds / 60.0).toInt()
    need(need <= a.remaining, 402, "insufficient_minutes", "not enough minutes",
        JSONObject().put("need_minutes", need).put("remaining_minutes", a.remaining))
    a.charge(need)
}

private fun created(tr: Transcription) = JSONObject().put("id", tr.id).put("transcription_id", tr.id).put("status", tr.status)
    .put("note_id", tr.noteId).put("partial", w.notes[tr.noteId]?.partialJson() ?: NULL)

/** A new take: charges it, makes a transcribing note; `first_minutes` covers only the start of it. */
private fun take(c: Call, src: Source): JSONObject {
    val a = c.account
    val requestId = c.field("request_id").orEmpty()
    w.transcriptions.values.firstOrNull { it.accountId == a.id && it.requestId == requestId }?.let { return created(it) }
    need(src.size > 0, 422, "unprocessable_audio", "the audio is empty")
    need(src.durationSec <= MAX_MINUTES * 60, 413, "too_large", "longer than $MAX_MINUTES minutes")
    val first = c.field("first_minutes")?.toIntOrNull()
    val covered = if (first != null) minOf(src.durationSec, first * 60) else src.durationSec
    charge(a, covered)
    val tr = Transcription(w.id("tr"), a.id, requestId, w.id("note")).also { w.transcriptions[it.id] = it }
    val n = Note(tr.noteId, a.id, tr.id).also { w.notes[it.id] = it }
    n.title = "یادداشت " + src.name.substringBeforeLast('.')
    n.durationSec = covered
    n.templateId = c.field("template_id")?.takeIf { it.isNotBlank() }?.also { a.preferredTemplate = it }
    if (covered < src.durationSec) n.partial = covered to src.durationSec
    c.field("collection_id")?.let { id -> w.collections[id]?.takeIf { it.accountId == a.id }?.noteIds?.add(n.id) }
    transcribe(n, tr, listOf(Piece(src, 0, covered, 0)))
    return created(tr)
}

/** More audio for a note; with `start_sec` it is the rest of a partial note's source. */
private fun append(c: Call, n: Note, src: Source): JSONObject {
    val requestId = c.field("request_id").orEmpty()
    w.transcriptions.values.firstOrNull { it.accountId == n.accountId && it.requestId == requestId }
        ?.let { return JSONObject().put("transcription_id", it.id).put("status", it.status) }
    need(!n.inProgress, 409, "note is still processing", "wait until the note is ready")
    val start = c.field("start_sec")?.toIntOrNull()
    if (start != null) need(n.partial?.first == start, 409, "start_mismatch", "the note goes on from second ${n.partial?.first}")
    val from = start ?: 0
    need(src.size > 0 && src.durationSec > from, 422, "unprocessable_audio", "no audio to add")
    charge(c.account, src.durationSec - from)
    val tr = Transcription(w.id("tr"), n.accountId, requestId, n.id).also { w.transcriptions[it.id] = it }
    val at = if (start != null) start else n.durationSec
    n.durationSec += src.durationSec - from
    n.status = "transcribing"
    transcribe(n, tr, listOf(Piece(src, from, src.durationSec, at)))
    return JSONObject().put("transcription_id", tr.id).put("status", tr.status)
}

/** The finished direct upload named by `upload_id`, as a source. */
private fun uploaded(c: Call, purpose: String): Pair<Upload, Source> {
    val u = w.uploads[c.json.optString("upload_id")]?.takeIf { it.accountId == c.account.id }
        ?: throw Fail(410, "upload_expired", "the upload session is gone")
    need(u.j.optString("purpose") == purpose, 400, "wrong_purpose", "this upload is for ${u.j.optString("purpose")}")
    need(u.parts.size == u.count, 409, "upload_incomplete", "${u.count - u.parts.size} parts are missing")
    return u to Source("audio" + u.j.optString("ext", ".m4a"), u.size, u.j.optInt("duration_hint_sec", (u.size / BYTES_PER_SEC).toInt()))
}

private fun formAudio(c: Call): Source {
    val (name, bytes) = c.form["audio"] ?: throw Fail(400, "missing_audio", "audio is required")
    need(bytes.size <= LEGACY_MAX_BYTES, 413, "too_large", "the file is too large")
    return Source(name ?: "audio", bytes.size.toLong(), bytes.size / BYTES_PER_SEC)
}

private fun session(c: Call, u: Upload) = JSONObject().put("upload_id", u.id).put("part_size", u.partSize)
    .put("done", JSONArray(u.parts.keys.sorted()))
    .put("parts", (1..u.count).filter { it !in u.parts }.json { n ->
        JSONObject().put("n", n).put("url", "${c.base}bucket/${u.id}/$n?sig=${u.sig}").put("size", u.sizeOf(n))
    })

private fun slugOf(base: String, ownerId: String): String {
    val s = base.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').take(60).ifEmpty { "note" }
    var slug = s
    var i = 2
    while (w.published[slug].let { it != null && it != ownerId }) slug = "$s-${i++}"
    w.published.values.remove(ownerId)
    w.published[slug] = ownerId
    return slug
}

private fun publish(c: Call, id: String, title: String, old: Pub?): Pub {
    val slug = old?.slug ?: slugOf(title, id)
    return Pub(slug, c.base + "p/" + slug, c.json.optNullable("publisher_name")?.takeIf { it.isNotBlank() })
}

private fun tagChange(c: Call, from: String, to: String?): JSONObject {
    need(from.isNotBlank() && to?.isBlank() != true, 400, "invalid_tag", "tags can't be blank")
    fun swap(t: List<String>) = t.mapNotNull { if (it == from) to else it }.distinct()
    val notes = w.notes.values.filter { it.accountId == c.account.id && from in it.tags }
    val tasks = w.tasks.values.filter { it.accountId == c.account.id && from in it.tags }
    notes.forEach { it.tags = swap(it.tags); it.updatedAt = now() }
    tasks.forEach { it.tags = swap(it.tags); it.updatedAt = now() }
    return JSONObject().put("notes", notes.size).put("tasks", tasks.size)
}

private fun page(title: String, text: String) =
    Reply(200, "<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1><p>$text</p>", "text/html; charset=utf-8")

internal fun noteRoutes(): List<Route> = Routes().apply {
    // ── Uploads and transcriptions ──
    on("POST", "/v1/uploads") { c ->
        val a = c.account
        val j = c.json
        w.transcriptions.values.firstOrNull { it.accountId == a.id && it.requestId == j.optString("request_id") }?.let {
            throw Fail(409, "already_completed", "this take was already sent", JSONObject().put("transcription_id", it.id))
        }
        need(j.optLong("size") > 0, 422, "unprocessable_audio", "the audio is empty")
        need(j.optLong("size") <= MAX_BYTES, 413, "too_large", "the file is too large")
        need(j.optString("purpose") in setOf("create", "append"), 400, "invalid_purpose", "purpose is create or append")
        need(w.uploads.values.count { it.accountId == a.id && it.transcriptionId == null } < MAX_OPEN_UPLOADS,
            429, "too_many_uploads", "too many uploads at once")
        session(c, Upload(w.id("up"), a.id, j, StandInServer.partSize).also { w.uploads[it.id] = it })
    }
    on("POST", "/v1/uploads/{}/parts") { c ->
        val u = w.uploads[c.params[0]]?.takeIf { it.accountId == c.account.id } ?: throw Fail(404, "not_found", "no such upload")
        u.transcriptionId?.let { throw Fail(409, "already_completed", "already sent", JSONObject().put("transcription_id", it)) }
        u.sig = token()
        session(c, u)
    }
    on("DELETE", "/v1/uploads/{}") { c ->
        w.uploads[c.params[0]]?.takeIf { it.accountId == c.account.id } ?: throw Fail(404, "not_found", "no such upload")
        w.uploads.remove(c.params[0])
        null
    }
    on("PUT", "/bucket/{}/{}") { c ->
        val u = w.uploads[c.params[0]] ?: throw Fail(404, "NoSuchUpload", "no such upload")
        need(c.query["sig"] == u.sig, 403, "AccessDenied", "this part URL is no longer valid")
        val n = c.params[1].toInt()
        need(n in 1..u.count && c.body.size.toLong() == u.sizeOf(n), 400, "BadPart", "wrong part number or size")
        u.parts[n] = c.body
        null
    }
    on("POST", "/v1/transcriptions") { c ->
        if (c.isMultipart) take(c, formAudio(c))
        else uploaded(c, "create").let { (u, src) -> take(c, src).also { u.transcriptionId = it.getString("id") } }
    }
    on("GET", "/v1/transcriptions/{}") { c ->
        val t = w.transcriptions[c.params[0]]?.takeIf { it.accountId == c.account.id } ?: throw Fail(404, "not_found", "no such transcription")
        JSONObject().put("status", t.status).apply { t.text?.let { put("text", it) }; t.error?.let { put("error", it) } }
    }
    on("POST", "/v1/notes/{}/append-audio") { c ->
        val n = note(c)
        if (c.isMultipart) append(c, n, formAudio(c))
        else uploaded(c, "append").let { (u, src) -> append(c, n, src).also { u.transcriptionId = it.getString("transcription_id") } }
    }

    // ── Notes ──
    on("GET", "/v1/notes") { c ->
        val q = c.query["q"]?.trim().orEmpty()
        val mine = w.notes.values.filter { it.accountId == c.account.id }.sortedByDescending { it.createdAt }
            .filter { n -> q.isEmpty() || listOf(n.title, n.text, n.summary).any { it.contains(q, true) } || q in n.tags }
        JSONObject().put("notes", mine.json { it.json() })
    }
    on("GET", "/v1/notes/{}") { note(it).json() }
    on("PATCH", "/v1/notes/{}") { c ->
        val n = note(c)
        val j = c.json
        if (j.has("title")) n.title = j.optString("title")
        if (j.has("text")) n.text = j.optString("text")
        if (j.has("tags")) n.tags = tags(j.optJSONArray("tags"))
        j.optJSONObject("speaker_names")?.let { s ->
            s.keys().forEach { k -> if (s.isNull(k)) n.speakerNames.remove(k) else n.speakerNames[k] = s.getString(k) }
        }
        if (j.has("template_id")) {
            n.templateId = j.optNullable("template_id")
            // A settled note is rebuilt with its new template as /regenerate does; one in progress takes it when it settles.
            if (!n.busy) rebuild(n)
        }
        if (j.has("body_md")) n.bodyMd = j.optString("body_md")
        if (j.has("cleaned_text")) n.cleanedText = j.optString("cleaned_text")
        n.updatedAt = now()
        n.json()
    }
    on("PATCH", "/v1/notes/{}/segments/{}") { c ->
        val n = note(c)
        val seg = n.segments.getOrNull(c.params[1].toInt()) ?: throw Fail(404, "not_found", "no such segment")
        seg.text = c.json.optString("text")
        n.text = n.segments.joinToString("\n") { it.text }
        n.updatedAt = now()
        n.json()
    }
    on("DELETE", "/v1/notes/{}") { c ->
        val n = note(c)
        w.notes.remove(n.id)
        w.collections.values.forEach { it.noteIds.remove(n.id) }
        w.tasks.values.filter { it.noteId == n.id }.forEach { it.noteId = null }
        w.published.values.remove(n.id)
        null
    }
    on("POST", "/v1/notes/{}/retry-transcription") { c ->
        val n = note(c)
        need(n.status == "failed", 409, "not_failed", "the note has not failed")
        need(!n.audioGone, 410, "audio_gone", "the audio is no longer on the server")
        n.status = "transcribing"
        n.failureReason = null
        val tr = w.transcriptions.getValue(n.transcriptionId).also { it.status = "transcribing"; it.error = null }
        transcribe(n, tr, n.pieces.toList(), redo = true)
        null
    }
    on("POST", "/v1/notes/{}/regenerate") { c ->
        val n = note(c)
        need(!n.busy, 409, "note is still processing", "wait until the note is ready")
        rebuild(n)
        null
    }
    on("POST", "/v1/notes/{}/jozve") { c ->
        val n = note(c)
        need(!n.busy, 409, "note is still processing", "wait until the note is ready")
        need(n.segments.isNotEmpty(), 422, "empty_note", "the note has no transcript")
        n.enhancing = true
        n.later {
            n.enhancing = false
            n.jozveGenerated = true
            n.bodyMd = "## ${n.title}\n\n" + n.segments.joinToString("\n") { "- ${it.text}" }
        }
        null
    }
    on("POST", "/v1/notes/{}/share") { c ->
        val n = note(c)
        val s = n.share ?: token().let { it to c.base + "s/" + it }.also { n.share = it }
        JSONObject().put("token", s.first).put("url", s.second)
    }
    on("DELETE", "/v1/notes/{}/share") { c -> note(c).share = null; null }
    on("POST", "/v1/notes/{}/publish") { c -> val n = note(c); publish(c, n.id, n.title, n.pub).also { n.pub = it }.json() }
    on("DELETE", "/v1/notes/{}/publish") { c -> val n = note(c); n.pub = null; w.published.values.remove(n.id); null }
    on("PATCH", "/v1/notes/{}/publish/slug") { c ->
        val n = note(c)
        val old = n.pub ?: throw Fail(409, "not_published", "publish the note first")
        need(c.json.optString("base").isNotBlank(), 400, "invalid_slug", "the address can't be blank")
        val slug = slugOf(c.json.optString("base"), n.id)
        n.pub = Pub(slug, c.base + "p/" + slug, old.publisherName, old.at)
        JSONObject().put("slug", slug).put("url", n.pub!!.url)
    }
    on("GET", "/s/{}") { c ->
        val n = w.notes.values.firstOrNull { it.share?.first == c.params[0] } ?: throw Fail(404, "not_found", "no such link")
        page(n.title, n.summary)
    }
    on("GET", "/p/{}") { c ->
        val id = w.published[c.params[0]] ?: throw Fail(404, "not_found", "no such page")
        w.notes[id]?.let { page(it.title, it.summary) } ?: w.collections.getValue(id).let { page(it.title, it.intro.orEmpty()) }
    }

    // ── Templates ──
    on("GET", "/v1/templates") { c ->
        val a = c.account
        JSONObject().put("templates", w.templates.values.filter { it.accountId == null || it.accountId == a.id }.json { it.json() })
            .put("default_template_id", "builtin_general")
            .put("preferred_template_id", a.preferredTemplate?.takeIf { it in w.templates } ?: NULL)
            .put("block_presets", PRESETS.json { JSONObject().put("key", it[0]).put("title", it[1]).put("shape", it[2]).put("instruction", it[3]) })
    }
    on("POST", "/v1/templates") { c -> Template(w.id("tpl"), c.account.id).edit(c.json).also { w.templates[it.id] = it }.json() }
    on("PATCH", "/v1/templates/{}") { c ->
        val a = c.account
        val t = w.templates[c.params[0]]?.takeIf { it.accountId == null || it.accountId == a.id } ?: throw Fail(404, "not_found", "no such template")
        // Editing a built-in template makes the user's own copy of it.
        if (t.accountId != null) t.edit(c.json).json()
        else Template(w.id("tpl"), a.id, t.id).apply {
            name = t.name; prompt = t.prompt; extractActions = t.extractActions; offersJozve = t.offersJozve
            detailLevel = t.detailLevel; outputLanguage = t.outputLanguage; blocks = t.blocks
        }.edit(c.json).also { w.templates[it.id] = it }.json()
    }
    on("DELETE", "/v1/templates/{}") { c ->
        val t = w.templates[c.params[0]] ?: throw Fail(404, "not_found", "no such template")
        need(t.accountId != null, 403, "builtin_template", "built-in templates can't be deleted")
        need(t.accountId == c.account.id, 404, "not_found", "no such template")
        w.templates.remove(t.id)
        null
    }

    // ── Collections ──
    on("GET", "/v1/collections") { c ->
        JSONObject().put("collections", w.collections.values.filter { it.accountId == c.account.id }
            .sortedByDescending { it.updatedAt }.json { it.json() })
    }
    on("GET", "/v1/collections/{}") { collection(it).json() }
    on("POST", "/v1/collections") { c ->
        val title = c.json.optString("title").trim()
        need(title.isNotEmpty(), 400, "invalid_title", "a collection needs a title")
        Collection(w.id("col"), c.account.id).apply { this.title = title; intro = c.json.optNullable("intro") }
            .also { w.collections[it.id] = it }.json()
    }
    on("PATCH", "/v1/collections/{}") { c ->
        val col = collection(c)
        c.json.optNullable("title")?.trim()?.let { need(it.isNotEmpty(), 400, "invalid_title", "a collection needs a title"); col.title = it }
        if (c.json.has("intro")) col.intro = c.json.optNullable("intro")?.takeIf { it.isNotBlank() }
        col.updatedAt = now()
        col.json()
    }
    on("DELETE", "/v1/collections/{}") { c -> val col = collection(c); w.collections.remove(col.id); w.published.values.remove(col.id); null }
    on("POST", "/v1/collections/{}/notes") { c ->
        val col = collection(c)
        for (id in c.json.optJSONArray("note_ids").strings()) {
            need(w.notes[id]?.accountId == c.account.id, 404, "not_found", "no such note: $id")
            if (id !in col.noteIds) col.noteIds += id
        }
        col.updatedAt = now()
        col.json()
    }
    on("DELETE", "/v1/collections/{}/notes/{}") { c -> val col = collection(c); col.noteIds.remove(c.params[1]); col.updatedAt = now(); null }
    on("POST", "/v1/collections/{}/publish") { c -> val col = collection(c); publish(c, col.id, col.title, col.pub).also { col.pub = it }.json() }
    on("DELETE", "/v1/collections/{}/publish") { c -> val col = collection(c); col.pub = null; w.published.values.remove(col.id); null }

    // ── Tags and tasks ──
    fun tagsOf(c: Call, tasksOnly: Boolean = false) = ((if (tasksOnly) emptyList() else w.notes.values.filter { it.accountId == c.account.id }.flatMap { it.tags }) +
        w.tasks.values.filter { it.accountId == c.account.id }.flatMap { it.tags }).distinct().sorted()
    on("GET", "/v1/tags") { c -> JSONObject().put("tags", JSONArray(tagsOf(c))) }
    on("GET", "/v1/tags/usage") { c ->
        JSONObject().put("tags", tagsOf(c).json { t ->
            JSONObject().put("name", t).put("notes", w.notes.values.count { it.accountId == c.account.id && t in it.tags })
                .put("tasks", w.tasks.values.count { it.accountId == c.account.id && t in it.tags })
        })
    }
    on("POST", "/v1/tags/rename") { c -> tagChange(c, c.json.optString("from").trim(), c.json.optString("to").trim()) }
    on("POST", "/v1/tags/delete") { c -> tagChange(c, c.json.optString("name").trim(), null) }
    on("GET", "/v1/tasks") { c ->
        val status = c.query["status"] ?: "open"
        need(status == "open" || status == "all", 400, "invalid_status", "status is open or all")
        val tag = c.query["tag"]
        JSONObject().put("tasks", w.tasks.values.filter {
            it.accountId == c.account.id && (status == "all" || !it.done) && (tag == null || tag in it.tags)
        }.sortedByDescending { it.createdAt }.json { it.json() })
    }
    on("GET", "/v1/tasks/tags") { c -> JSONObject().put("tags", JSONArray(tagsOf(c, tasksOnly = true))) }
    on("POST", "/v1/tasks") { c ->
        val text = c.json.optString("text").trim()
        need(text.isNotEmpty(), 400, "invalid_text", "a task needs text")
        Task(w.id("task"), c.account.id, null, text, tags(c.json.optJSONArray("tags")), "manual").also { w.tasks[it.id] = it }.json()
    }
    on("PATCH", "/v1/tasks/{}") { c ->
        val t = task(c)
        val j = c.json
        if (j.has("done")) t.done = j.getBoolean("done")
        if (j.has("text")) t.text = j.optString("text").trim().also { need(it.isNotEmpty(), 400, "invalid_text", "a task needs text") }
        if (j.has("tags")) t.tags = tags(j.optJSONArray("tags"))
        t.updatedAt = now()
        t.json()
    }
    on("DELETE", "/v1/tasks/{}") { c -> w.tasks.remove(task(c).id); null }

    // ── Stand-in-only: a server-side failure of a note's processing ──
    on("POST", "/stub/notes/{}/fail") { c ->
        val n = w.notes[c.params[0]] ?: throw Fail(404, "not_found", "no such note")
        n.status = "failed"
        n.failureReason = c.json.optString("reason", "transcription_failed")
        n.audioGone = c.json.optBoolean("audio_gone")
        n.work = null
        w.transcriptions[n.transcriptionId]?.let { it.status = "failed"; it.error = n.failureReason }
        n.json()
    }
}.list
