package ir.belrivel.notes.net

import ir.belrivel.notes.util.parseRfc3339
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin HTTP client for the Avaje Notes API. Always sends the
 * `X-Avaje-Client` header.
 */
class ApiClient(private val baseUrl: String = DEFAULT_BASE_URL) {

    private val client = OkHttpClient()
    private val jsonType: MediaType = "application/json".toMediaType()

    fun message(id: String): MessageDetail {
        // The response must carry an "id"; getString throws a JSONException when it is absent.
        val j = exec(authed(req("/v1/messages/${enc(id)}?client=android").get()).build())
        val qs = j.optJSONArray("questions") ?: JSONArray()
        val ans = j.optJSONArray("answers") ?: JSONArray()
        val msg = parseMessageItem(j)
        val questions = (0 until qs.length()).map { i ->
            val q = qs.getJSONObject(i)
            val opts = q.optJSONArray("options") ?: JSONArray()
            MessageQuestion(
                id = q.getString("id"),
                text = q.optString("text"),
                kind = q.optString("kind"),
                optional = q.optBoolean("optional"),
                options = (0 until opts.length()).map { o ->
                    val oo = opts.getJSONObject(o)
                    MessageOption(oo.optString("key"), oo.optString("label"))
                },
            )
        }
        val answers = (0 until ans.length()).map { i ->
            val a = ans.getJSONObject(i)
            val keys = a.optJSONArray("option_keys") ?: JSONArray()
            MessageAnswer(
                questionId = a.optString("question_id"),
                optionKeys = (0 until keys.length()).map { k -> keys.getString(k) },
                text = optNullableString(a, "text"),
            )
        }
        return MessageDetail(msg, questions, answers)
    }

    fun markMessageSeen(id: String) = postMessage(id, "seen")
    fun markMessageDismissed(id: String) = postMessage(id, "dismissed")
    fun markMessagePromoted(id: String) = postMessage(id, "promoted")

    fun submitMessageAnswers(id: String, answers: List<MessageAnswer>) {
        val arr = JSONArray().apply {
            answers.forEach { a ->
                put(JSONObject().apply {
                    put("question_id", a.questionId)
                    // An empty key list and a null text are left out of the payload entirely, not
                    // sent as [] or null.
                    if (a.optionKeys.isNotEmpty()) put("option_keys", JSONArray(a.optionKeys))
                    a.text?.let { put("text", it) }
                })
            }
        }
        val body = JSONObject().put("answers", arr).toString().toRequestBody(jsonType)
        exec(authed(req("/v1/messages/${enc(id)}/answers?client=android").post(body)).build())
    }

    private fun postMessage(id: String, action: String) {
        exec(authed(
            req("/v1/messages/${enc(id)}/$action?client=android").post("".toRequestBody(null)),
        ).build())
    }

    /**
     * Form encoding turns a space into "+" rather than "%20", so an id "a b" goes into the path as
     * "a+b".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun parseMessageItem(o: JSONObject): MessageItem {
        val createdAt = optNullableString(o, "created_at")
        return MessageItem(
            o.getString("id"),
            o.optString("kind"),
            o.optString("label"),
            o.optString("title"),
            o.optString("body"),
            optNullableString(o, "cta_label"),
            optNullableString(o, "cta_url"),
            o.optInt("question_count"),
            o.optString("status"),
            if (createdAt != null) parseRfc3339(createdAt) else 0L,
            o.optBoolean("seen"),
            o.optBoolean("dismissed"),
            o.optBoolean("answered"),
        )
    }

    private fun req(path: String): Request.Builder =
        Request.Builder().url(baseUrl + path).header("X-Avaje-Client", clientHeader)

    private fun authed(b: Request.Builder): Request.Builder {
        // Without a stored token the request goes out unauthenticated rather than failing here.
        Session.tokenStore().token()?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * Runs the request and returns its JSON body (an empty object when the body is
     * blank or not JSON); a non-success status throws [ApiException].
     */
    private fun exec(request: Request, httpClient: OkHttpClient = client): JSONObject {
        httpClient.newCall(request).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // A blank or non-JSON body becomes null instead of throwing, so an error response with
            // an HTML or empty body still ends in ApiException carrying the status code.
            val json = if (text.isNotBlank()) runCatching { JSONObject(text) }.getOrNull() else null
            if (!resp.isSuccessful) {
                val error = json?.optString("error") ?: ""
                val detail = json?.optString("message")?.takeIf { it.isNotBlank() }
                throw ApiException(
                    resp.code,
                    error,
                    error.ifBlank { "HTTP ${resp.code}" },
                    detail,
                    json?.let { optNullableString(it, "question_id") },
                    json,
                )
            }
            // A successful call with an empty body returns an empty object, which is why the mark
            // and submit calls can ignore the result.
            return json ?: JSONObject()
        }
    }

    data class AppVersion(
        val update: String,
        val latestVersion: String,
        val latestBuild: Int,
        val message: String,
        val apkUrl: String,
        val apkSha256: String,
    )

    data class Attribution(
        val adid: String,
        val acquisitionNetwork: String?,
        val acquisitionCampaign: String?,
        val currentNetwork: String?,
        val currentCampaign: String?,
        val currentAdgroup: String?,
        val currentCreative: String?,
        val isRetargeted: Boolean,
    )

}
