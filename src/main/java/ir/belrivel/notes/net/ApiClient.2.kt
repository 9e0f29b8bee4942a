package ir.belrivel.notes.net

import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.Published
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.data.TemplateSaveBody
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val baseUrl: String) {

    /**
     * This single media type is shared by every request that sends a JSON body.
     */
    private val jsonType = "application/json".toMediaType()

    /** Falls back to the default detail level / output language on anything outside the allowed values. */
    companion object TemplateSettings {
        // Only "compact" and "full" pass through unchanged. Null, "standard" and any other value,
        // including "Full" (the match is case-sensitive), give "standard".
        fun detailLevelOrDefault(v: String?): String =
            v.takeIf { it == "compact" || it == "full" } ?: "standard"

        // Only "en" and "auto" pass through unchanged. Null or anything else, such as "EN", gives
        // "fa".
        fun outputLanguageOrDefault(v: String?): String =
            v.takeIf { it == "en" || it == "auto" } ?: "fa"
    }

    /** Parses the celebrate and pending gift lists; a missing list reads as empty. */
    private fun parseGiftInbox(o: JSONObject): GiftInbox {
        // The local name List shadows the standard List inside this function. A missing array
        // reads as an empty list.
        fun List(which: JSONArray?) =
            (0 until (which ?: JSONArray()).length()).map { parseGiftItem((which ?: JSONArray()).getJSONObject(it)) }
        return GiftInbox(List(o.optJSONArray("celebrate")), List(o.optJSONArray("pending")))
    }

    /** Exposed for tests of the gift inbox parsing. */
    internal fun parseGiftInboxForTest(o: JSONObject): GiftInbox = parseGiftInbox(o)

    /** All notes; a non-blank `q` is sent as a search query. */
    fun listNotes(q: String? = null): List<Note> {
        val path =
            if (q.isNullOrBlank()) "/v1/notes"
            else "/v1/notes?q=" + URLEncoder.encode(q, "UTF-8")
        // A response without a notes array gives an empty list.
        val arr = exec(authed(req(path).get()).build()).optJSONArray("notes")
            ?: JSONArray()
        return (0 until arr.length()).map { parseNote(arr.getJSONObject(it)) }
    }

    /** Fetches one note. */
    fun getNote(id: String): Note = parseNote(exec(authed(req("/v1/notes/$id").get()).build()))

    /**
     * Edit a note: title, body, tags, speaker names, template and regenerated body.
     * Only the non-null parameters are sent.
     */
    fun updateNote(
        id: String,
        title: String? = null,
        text: String? = null,
        tags: List<String>? = null,
        speakerNames: Map<String, String?>? = null,
        templateId: String? = null,
        bodyMd: String? = null,
        cleanedText: String? = null,
    ): Note {
        val body = JSONObject().apply {
            // Null means leave out. An empty string or empty list is still sent.
            title?.let { put("title", it) }
            text?.let { put("text", it) }
            tags?.let { put("tags", JSONArray(it)) }
            speakerNames?.let { put("speaker_names", JSONObject(it)) }
            templateId?.let { put("template_id", it) }
            bodyMd?.let { put("body_md", it) }
            cleanedText?.let { put("cleaned_text", it) }
        }
        return parseNote(
            exec(authed(req("/v1/notes/$id").patch(body.toString().toRequestBody(jsonType))).build()),
        )
    }

    /**
     * The user's note templates together with the default and preferred template ids
     * and the block presets.
     */
    fun listTemplates(): TemplatesResult {
        val root = exec(authed(req("/v1/templates").get()).build())
        val arr = root.optJSONArray("templates") ?: JSONArray()
        val list = (0 until arr.length()).map { parseTemplate(arr.getJSONObject(it)) }
        // The isNull check comes first because org.json's optString turns a JSON null into the
        // text "null". That text would not be blank, so ifBlank would keep it as an id.
        val defaultId = if (root.isNull("default_template_id")) null else root.optString("default_template_id").ifBlank { null }
        val presetsArr = root.optJSONArray("block_presets") ?: JSONArray()
        val presets = (0 until presetsArr.length()).map {
            val o = presetsArr.getJSONObject(it)
            BlockPreset(o.optString("key"), o.optString("title"), o.optString("shape"), o.optString("instruction"))
        }
        return TemplatesResult(
            list, defaultId,
            optNullableString(root, "preferred_template_id"), presets,
        )
    }

    /** Create a user template; a null prompt is sent as empty. */
    fun createTemplate(body: TemplateSaveBody): Template {
        // Create always sends a prompt key. Update omits the key when the prompt is null.
        val json = templateJson(body).put("prompt", body.prompt ?: "")
        return parseTemplate(exec(authed(req("/v1/templates").post(json.toString().toRequestBody(jsonType))).build()))
    }

    /** Edit a user template; the prompt is only sent when set. */
    fun updateTemplate(id: String, body: TemplateSaveBody): Template {
        val json = templateJson(body)
        body.prompt?.let { json.put("prompt", it) }
        return parseTemplate(exec(authed(req("/v1/templates/$id").patch(json.toString().toRequestBody(jsonType))).build()))
    }

    /**
     * The fields shared by create and update. Detail level and output language fall back
     * to their defaults; blocks and style are only sent when blocks is set.
     */
    private fun templateJson(body: TemplateSaveBody): JSONObject {
        val json = JSONObject().put("name", body.name).put("extract_actions", body.extractActions)
            .put("detail_level", TemplateSettings.detailLevelOrDefault(body.detailLevel))
            .put("output_language", TemplateSettings.outputLanguageOrDefault(body.outputLanguage))
        body.blocks?.let { blocks ->
            val arr = JSONArray()
            for (b in blocks) arr.put(JSONObject().put("id", b.id).put("title", b.title)
                .put("instruction", b.instruction).put("shape", b.shape)
                .also { o -> b.preset?.let { o.put("preset", it) } })
            json.put("blocks", arr)
            // Style is only sent together with blocks, and then a null style goes out as "". A
            // style set without blocks is never sent.
            json.put("style", body.style ?: "")
        }
        return json
    }

    /** Delete a user template. */
    fun deleteTemplate(id: String) {
        exec(authed(req("/v1/templates/$id").delete()).build())
    }

    /** Parses a template; blank optional strings read as null and a blank block shape as "list". */
    private fun parseTemplate(o: JSONObject): Template {
        val blocksArr = o.optJSONArray("blocks")
        // A missing blocks array stays null rather than becoming an empty list.
        val blocks = blocksArr?.let { arr ->
            (0 until arr.length()).map {
                val b = arr.getJSONObject(it)
                TemplateBlock(
                    b.optString("id"), b.optString("title"), b.optString("instruction"),
                    b.optString("shape").ifBlank { "list" },
                    optNullableString(b, "preset"),
                )
            }
        }
        return Template(
            id = o.getString("id"), name = o.optString("name"), prompt = o.optString("prompt"),
            isBuiltin = o.optBoolean("is_builtin"),
            originBuiltinId = if (o.isNull("origin_builtin_id")) null else o.optString("origin_builtin_id").ifBlank { null },
            extractActions = o.optBoolean("extract_actions", true),
            offersJozve = o.optBoolean("offers_jozve", false),
            detailLevel = TemplateSettings.detailLevelOrDefault(o.optString("detail_level").ifBlank { null }),
            outputLanguage = TemplateSettings.outputLanguageOrDefault(o.optString("output_language").ifBlank { null }),
            blocks = blocks, style = optNullableString(o, "style"),
        )
    }

    /** All collections. */
    fun listCollections(): List<Collection> {
        val arr = exec(authed(req("/v1/collections").get()).build()).optJSONArray("collections")
            ?: JSONArray()
        return (0 until arr.length()).map { parseCollection(arr.getJSONObject(it)) }
    }

    fun getCollection(id: String): Collection =
        parseCollection(exec(authed(req("/v1/collections/$id").get()).build()))

    /** Attach existing notes to a collection. */
    fun addNotesToCollection(id: String, noteIds: List<String>): Collection {
        val body = JSONObject().put("note_ids", JSONArray(noteIds))
        return parseCollection(
            exec(authed(req("/v1/collections/$id/notes").post(body.toString().toRequestBody(jsonType))).build()),
        )
    }

    /** Create a collection; a blank intro is left out. */
    fun createCollection(title: String, intro: String?): Collection {
        val body = JSONObject().put("title", title).apply {
            // A blank intro is dropped here. updateCollection instead sends any non-null intro,
            // even "".
            if (!intro.isNullOrBlank()) put("intro", intro)
        }
        return parseCollection(exec(authed(req("/v1/collections").post(body.toString().toRequestBody(jsonType))).build()))
    }

    /** Edit a collection; only the non-null fields are sent. */
    fun updateCollection(id: String, title: String?, intro: String?): Collection {
        val body = JSONObject().apply {
            title?.let { put("title", it) }
            // Unlike createCollection, an empty or blank intro is still sent.
            intro?.let { put("intro", it) }
        }
        return parseCollection(exec(authed(req("/v1/collections/$id").patch(body.toString().toRequestBody(jsonType))).build()))
    }

    /** Delete a collection. */
    fun deleteCollection(id: String) {
        exec(authed(req("/v1/collections/$id").delete()).build())
    }

    /** Detach one note from a collection. */
    fun removeNoteFromCollection(id: String, noteId: String) {
        exec(authed(req("/v1/collections/$id/notes/$noteId").delete()).build())
    }

    /** Publish a collection; a blank publisher name is left out. */
    fun publishCollection(id: String, publisherName: String?): Published {
        val body = JSONObject().apply {
            if (!publisherName.isNullOrBlank()) put("publisher_name", publisherName)
        }
        val j = exec(
            authed(
                req("/v1/collections/$id/publish").post(body.toString().toRequestBody(jsonType)),
            ).build(),
        )
        // A publisher name that is JSON null or blank reads as null. The other fields fall back to
        // "" when missing.
        return Published(
            slug = j.optString("slug"),
            url = j.optString("url"),
            publishedAt = j.optString("published_at"),
            publisherName = if (j.isNull("publisher_name")) null else j.optString("publisher_name").ifBlank { null },
        )
    }

    /** Unpublish a collection. */
    fun unpublishCollection(id: String) {
        exec(authed(req("/v1/collections/$id/publish").delete()).build())
    }

}
