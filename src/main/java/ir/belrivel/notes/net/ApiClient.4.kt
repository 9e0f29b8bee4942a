package ir.belrivel.notes.net

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.data.SpeakerSegment
import ir.belrivel.notes.upload.PartUrl
import ir.belrivel.notes.upload.StartBody
import ir.belrivel.notes.upload.UploadSession
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ApiClient(private val baseUrl: String, private val authHeader: () -> String?) {
  private val uploadClient: OkHttpClient
  private val bucketClient: OkHttpClient
  private val jsonType: MediaType

  /** Speaker segments; a null array or non-object entries yield nothing. */
  private fun parseSegments(arr: JSONArray?): List<SpeakerSegment> {
    if (arr == null) return emptyList()
    // Missing fields default to 0.0 seconds or an empty string rather than dropping the segment.
    return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { SpeakerSegment(it.optString("speaker"), it.optDouble("start_sec", 0.0), it.optDouble("end_sec", 0.0), it.optString("text")) } }
  }

  /** Flat string map in key order; empty when the object is null. */
  private fun parseStringMap(o: JSONObject?): Map<String, String> {
    if (o == null) return emptyMap()
    val m = LinkedHashMap<String, String>()
    // LinkedHashMap keeps the order keys() returns. Non-string values are stored as their string
    // form.
    for (k in o.keys()) m[k] = o.optString(k)
    return m
  }

  /** POST /v1/auth/logout — best effort. */
  fun logout() {
    // runCatching swallows every failure, including network errors, and the response is ignored,
    // so logout never throws.
    runCatching { exec(authed(req("/v1/auth/logout").post(ByteArray(0).toRequestBody())).build()) }
  }
  /** POST /v1/push/subscribe — register this device's FCM token (best-effort, fail-quiet). */
  fun subscribePush(fcmToken: String) {
    val b = JSONObject().put("platform", "android_fcm").put("token", fcmToken)
    // Failures are discarded, so an unreachable server leaves the token unregistered with no
    // signal to the caller.
    runCatching {
      exec(authed(req("/v1/push/subscribe").post(b.toString().toRequestBody(jsonType))).build())
    }
  }
  /** DELETE /v1/push/subscribe — best effort. */
  fun unsubscribePush() {
    runCatching { exec(authed(req("/v1/push/subscribe").delete()).build()) }
  }
  /**
   * Sent on uploadClient, and the audio part reports bytes written through onProgress.
   */
  fun createTranscription(audio: File, requestId: String, captureMethod: String? = null, templateId: String? = null, collectionId: String? = null, onProgress: ((Long, Long) -> Unit)? = null, firstMinutes: Int? = null): Created = parseCreated(exec(authed(req("/v1/transcriptions").post(createForm(audio, requestId, captureMethod, templateId, collectionId, onProgress, firstMinutes))).build(), uploadClient))
  /** Multipart body for createTranscription. */
  internal fun createForm(audio: File, requestId: String, captureMethod: String?, templateId: String?, collectionId: String?, onProgress: ((Long, Long) -> Unit)?, firstMinutes: Int?) = MultipartBody.Builder().setType(MultipartBody.FORM)
    .addFormDataPart("request_id", requestId)
    .addFormDataPart("audio", audio.name, CountingRequestBody.counting(audio.asRequestBody(mediaTypeForName(audio.name)), onProgress))
    .apply { if (captureMethod != null) addFormDataPart("capture_method", captureMethod); if (!templateId.isNullOrBlank()) addFormDataPart("template_id", templateId); if (!collectionId.isNullOrBlank()) addFormDataPart("collection_id", collectionId); if (firstMinutes != null) addFormDataPart("first_minutes", firstMinutes.toString()) }
    .addFormDataPart("client", "android").addFormDataPart("app_version", "1.19.0").build()
  /**
   * The id is required and a missing one throws, while status falls back to "queued". A JSON null
   * or blank note_id becomes null. partialPresent records whether the key exists at all, so a
   * "partial" that is present but not an object still reads as present, with partial null.
   */
  internal fun parseCreated(json: JSONObject): Created = Created(id = json.getString("id"), status = json.optString("status", "queued"), noteId = json.takeIf { !it.isNull("note_id") }?.optString("note_id")?.takeIf(String::isNotBlank), partial = parsePartial(json), partialPresent = json.has("partial"))

  /** Server "partial" field; null when absent. */
  private fun parsePartial(o: JSONObject): Partial? = o.optJSONObject("partial")?.let { Partial(it.optInt("covered_sec"), it.optInt("source_sec")) }

  /** POST /v1/notes/:id/append-audio — uploads audio to append to an existing note. */
  fun appendAudio(noteId: String, audio: File, requestId: String, onProgress: ((Long, Long) -> Unit)? = null, startSec: Int? = null): Created {
    val j = exec(authed(req("/v1/notes/$noteId/append-audio").post(appendForm(audio, requestId, onProgress, startSec))).build(), uploadClient)
    // Append replies carry transcription_id, not id. A missing one becomes "" here instead of
    // throwing as in parseCreated.
    return Created(id = j.optString("transcription_id"), status = j.optString("status", "transcribing"))
  }

  /** Multipart body for appendAudio; carries start_sec only when an anchor is set. */
  internal fun appendForm(audio: File, requestId: String, onProgress: ((Long, Long) -> Unit)?, startSec: Int?) = MultipartBody.Builder().setType(MultipartBody.FORM)
    .addFormDataPart("request_id", requestId)
    .addFormDataPart("audio", audio.name, CountingRequestBody.counting(audio.asRequestBody(mediaTypeForName(audio.name)), onProgress))
    .apply { if (startSec != null) addFormDataPart("start_sec", startSec.toString()) }
    .build()
  /** POST /v1/uploads — opens an upload session. */
  fun startUpload(b: StartBody): UploadSession = parseSession(exec(authed(req("/v1/uploads").post(startPayload(b).toString().toRequestBody(jsonType))).build()))
  /**
   * Optional fields are added only when non-null, so the server sees them as absent rather than as
   * JSON null.
   */
  internal fun startPayload(b: StartBody): JSONObject = JSONObject().put("request_id", b.requestId).put("size", b.size).put("ext", b.ext).put("purpose", b.purpose)
    .also { p -> b.noteId?.let { p.put("note_id", it) }; b.durationHintSec?.let { p.put("duration_hint_sec", it) }; b.firstMinutes?.let { p.put("first_minutes", it) }; b.startSec?.let { p.put("start_sec", it) } }
  /**
   * upload_id and part_size are required and throw when missing. A missing done or parts array
   * yields an empty list, but a malformed part entry throws rather than being skipped.
   */
  private fun parseSession(o: JSONObject): UploadSession = UploadSession(
    uploadId = o.getString("upload_id"), partSize = o.getLong("part_size"),
    done = o.optJSONArray("done")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList(),
    parts = o.optJSONArray("parts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let { p -> PartUrl(p.getInt("n"), p.getString("url"), p.getLong("size")) } } } ?: emptyList())
  /**
   * Exposes the private parser to tests only.
   */
  internal fun parseNoteForTest(o: JSONObject): Note = parseNote(o)
  internal fun parseSessionForTest(o: JSONObject): UploadSession = parseSession(o)
  /** POST /v1/uploads/:id/parts — fresh presigned URLs + which parts are done (resume). */
  fun resumeUpload(uploadId: String): UploadSession = parseSession(exec(authed(req("/v1/uploads/$uploadId/parts").post("".toRequestBody(null))).build()))
  /** DELETE /v1/uploads/:id — abort the upload. */
  fun cancelUpload(uploadId: String) { exec(authed(req("/v1/uploads/$uploadId").delete()).build()) }
  /** PUT one part straight to the bucket URL. No app auth header — it's presigned. */
  fun putPart(url: String, file: File, offset: Long, size: Long, onSent: (Long) -> Unit): Int = try {
    val r = Request.Builder().url(url).put(FilePartBody(file, offset, size, onSent)).build()
    // Any exception, such as a network failure or a bad URL, becomes 0, which no HTTP response can
    // carry. Callers must therefore treat 0 as a transport failure, not a server reply. `use`
    // closes the response, since only the code is kept.
    bucketClient.newCall(r).execute().use { it.code }
  } catch (_: Exception) { 0 }
  /** POST /v1/transcriptions {upload_id}. */
  fun completeTranscription(uploadId: String, requestId: String, captureMethod: String?, templateId: String?, collectionId: String?, firstMinutes: Int? = null): Created =
    parseCreated(exec(authed(req("/v1/transcriptions").post(completeCreatePayload(uploadId, requestId, captureMethod, templateId, collectionId, firstMinutes).toString().toRequestBody(jsonType))).build()))
  /**
   * A blank template_id or collection_id is left out, but capture_method is sent whenever it is
   * non-null, even if blank. This matches createForm.
   */
  internal fun completeCreatePayload(uploadId: String, requestId: String, captureMethod: String?, templateId: String?, collectionId: String?, firstMinutes: Int?): JSONObject =
    JSONObject().put("upload_id", uploadId).put("request_id", requestId).put("client", "android").put("app_version", "1.19.0")
      .also { p -> captureMethod?.let { p.put("capture_method", it) }; if (!templateId.isNullOrBlank()) p.put("template_id", templateId); if (!collectionId.isNullOrBlank()) p.put("collection_id", collectionId); firstMinutes?.let { p.put("first_minutes", it) } }
  /** POST /v1/notes/:id/append-audio {upload_id}. */
  fun completeAppend(noteId: String, uploadId: String, requestId: String, startSec: Int? = null): Created {
    val j = exec(authed(req("/v1/notes/$noteId/append-audio").post(completeAppendPayload(uploadId, requestId, startSec).toString().toRequestBody(jsonType))).build())
    // Same reply shape as appendAudio: a missing transcription_id becomes "" and status defaults
    // to "transcribing".
    return Created(id = j.optString("transcription_id"), status = j.optString("status", "transcribing"))
  }
  internal fun completeAppendPayload(uploadId: String, requestId: String, startSec: Int?): JSONObject = JSONObject().put("upload_id", uploadId).put("request_id", requestId)
    .also { p -> startSec?.let { p.put("start_sec", it) } }
  fun getTranscription(id: String): Transcription { val j = exec(authed(req("/v1/transcriptions/$id").get()).build()); return Transcription(status = j.getString("status"), text = if (j.has("text")) j.getString("text") else null, error = if (j.has("error")) j.getString("error") else null) }
  /**
   * A missing items array gives an empty list and a missing promote gives null. An items entry
   * that is not an object throws.
   */
  fun messageInbox(): MessageInbox { val j = exec(authed(req("/v1/messages?client=android").get()).build()); val arr = j.optJSONArray("items") ?: JSONArray(); return MessageInbox(j.optInt("unread"), (0 until arr.length()).map { parseMessageItem(arr.getJSONObject(it)) }, j.optJSONObject("promote")?.let(::parseMessageItem)) }
}
