/*
 * Wraps the notes backend's HTTP API: each public method builds a request with req (base URL plus
 * the client header), adds the bearer token through authed when the route needs a session, runs it
 * synchronously through exec and maps the returned JSON into the nested data classes or the
 * data-package types. Three OkHttp clients split the work: a default one with a two-minute call
 * deadline, an upload client that shares its connection pool but has no overall deadline, and a
 * bare bucket client for presigned PUTs. Audio reaches the server in one of two ways. It goes
 * either as a single multipart POST (createTranscription, appendAudio) or through an upload
 * session: startUpload returns part URLs, putPart sends each part to the bucket, resumeUpload
 * refreshes URLs and reports finished parts, and completeTranscription or completeAppend turns the
 * upload id into a job. Every call blocks its thread; a non-success status surfaces as
 * ApiException, and a missing required key as JSONException.
 */
package ir.belrivel.notes.net

import io.sentry.okhttp.SentryOkHttpInterceptor
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteShare
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.OnboardingProfile
import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.data.Published
import ir.belrivel.notes.data.RenamedLink
import ir.belrivel.notes.data.SHAPE_LIST
import ir.belrivel.notes.data.SpeakerSegment
import ir.belrivel.notes.data.Task
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.upload.PartUrl
import ir.belrivel.notes.upload.StartBody
import ir.belrivel.notes.upload.UploadCaps
import ir.belrivel.notes.upload.UploadSession
import ir.belrivel.notes.util.parseRfc3339
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Thin HTTP client for the Avaje Notes API. Always sends the
 * `X-Avaje-Client` header.
 */
class ApiClient(private val baseUrl: String = BackendConfig.BASE_URL) {

    /** Allowed detail levels and output languages, with their defaults. */
    companion object TemplateSettings {
        /**
         * Wire values for a template's detail_level; templateJson and parseTemplate pass every
         * level through detailLevelOrDefault, so only these three ever leave or enter the app.
         */
        const val DETAIL_COMPACT = "compact"
        const val DETAIL_STANDARD = "standard"
        const val DETAIL_FULL = "full"
        /**
         * Wire values for output_language, normalised through outputLanguageOrDefault on both the
         * send and the parse path.
         */
        const val LANG_FA = "fa"
        const val LANG_EN = "en"
        const val LANG_AUTO = "auto"

        /**
         * Keeps only the two non-default levels and maps everything else to standard: "full" stays
         * "full", while null, "standard" or an unknown "verbose" all become "standard".
         */
        fun detailLevelOrDefault(v: String?): String =
            if (v == DETAIL_COMPACT || v == DETAIL_FULL) v else DETAIL_STANDARD

        /**
         * Same pattern for language: "en" and "auto" pass through, while null, "fa" or any unknown
         * code such as "de" become "fa".
         */
        fun outputLanguageOrDefault(v: String?): String =
            if (v == LANG_EN || v == LANG_AUTO) v else LANG_FA
    }

    // Default client for API calls: a 2-minute call timeout.
    private val client = OkHttpClient.Builder()
        .callTimeout(2, TimeUnit.MINUTES)
        .addInterceptor(SentryOkHttpInterceptor()) // Sentry tracing for every call
        .build()

    // A dedicated client for byte-heavy uploads. Derived from `client` via newBuilder() so it
    // shares its connection pool, but overrides the timeouts a large body needs:
    //  - callTimeout 0 (disabled): a slow but progressing upload is not cut off.
    //  - write/readTimeout 60s: bound a zero-progress stall at the I/O layer.
    private val uploadClient = client.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)   // uploads have no overall deadline
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // A separate client for bucket transfers.
    private val bucketClient = bucketHttpClient()

    /**
     * Media type for every JSON request body in this class; the explicit utf-8 charset makes
     * toRequestBody encode the string as UTF-8.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // Value of the X-Avaje-Client header: the platform and app version the upload forms send.
    private val clientHeader = "android/1.19.0"

    /**
     * Asks the backend to send a one-time code over the given channel. The request is
     * unauthenticated and the response body is ignored, so the only signal is whether exec throws.
     */
    fun requestOtp(phone: String, channel: String) {
        // The platform field is fixed to "android" here, while verifyOtp takes the platform from
        // its caller.
        val body = JSONObject().put("phone", phone).put("platform", "android").put("channel", channel).toString()
            .toRequestBody(jsonType)
        exec(req("/v1/auth/request-otp").post(body).build())
    }

    /**
     * Exchanges the phone and code for a session token. This route is not wrapped in authed, so a
     * stale stored token is never attached to the login call.
     */
    fun verifyOtp(
        phone: String, code: String, platform: String,
        // Mandatory, no default.
        installSource: String,
        // Optional install flavor; omitted when null or blank.
        installFlavor: String? = null,
        // Optional referral code; omitted when null or blank.
        referralCode: String? = null,
        // Optional onboarding profile; sent only when not empty.
        onboarding: OnboardingProfile? = null,
    ): Auth {
        // install_source is always present, even when it is an empty string. The optional fields
        // below are added inside apply only when they carry content.
        val body = JSONObject().put("phone", phone).put("code", code).put("platform", platform)
            .put("install_source", installSource).apply {
                // A blank flavor or referral code is treated the same as null and left out of the
                // body entirely.
                if (!installFlavor.isNullOrBlank()) put("install_flavor", installFlavor)
                if (!referralCode.isNullOrBlank()) put("referral_code", referralCode)
                // The onboarding block is serialised through its own toJson only when the profile
                // is non-null and reports itself non-empty.
                if (onboarding != null && !onboarding.isEmpty()) {
                    put("onboarding", onboarding.toJson())
                }
            }
            .toString()
            .toRequestBody(jsonType)
        // token and account_id are read with getString, so a success response missing either
        // throws JSONException; is_new_user falls back to false.
        return exec(req("/v1/auth/verify-otp").post(body).build()).let {
            Auth(it.getString("token"), it.getString("account_id"), it.optBoolean("is_new_user", false))
        }
    }

    /**
     * Fetches the account and, before parsing it, passes the response's upload object (null when
     * absent) to UploadCaps.update, so every call to me also refreshes that shared state.
     */
    fun me(): Me = exec(authed(req("/v1/me").get()).build()).let {
        UploadCaps.update(it.optJSONObject("upload"))
        parseMe(it)
    }

    /**
     * Reads the referral code, share link and counters, plus one entry per referred account;
     * counts default to 0 and strings to "" when absent.
     */
    fun getReferral(): Referral {
        return exec(authed(req("/v1/me/referral").get()).build()).let {
        // A missing referrals array reads as empty. A non-object entry inside it makes
        // getJSONObject throw.
        val arr = it.optJSONArray("referrals") ?: org.json.JSONArray()
        Referral(it.optString("code"), it.optString("share_url"), it.optInt("joined"), it.optInt("purchased"),
            (0 until arr.length()).map { i -> arr.getJSONObject(i).let { r -> ReferralItem(r.optString("phone_masked"), r.optString("status"), r.optInt("reward_minutes")) } })
        }
    }

    /**
     * Sends a store purchase for server-side verification. The response carries the same account
     * shape as /v1/me and is parsed by parseMe, so its entitlements object is required.
     */
    fun verifyPurchase(provider: String, productId: String, purchaseToken: String, kind: String): VerifyResult {
        val body = JSONObject().put("provider", provider).put("product_id", productId)
            .put("purchase_token", purchaseToken).put("kind", kind).toString()
            .toRequestBody(jsonType)
        // If the entitlements object is missing, parseMe's getJSONObject throws JSONException even
        // on a successful HTTP status.
        return exec(authed(req("/v1/purchases/verify")).post(body).build()).let {
            // `granted` is taken as true when the response omits it.
            VerifyResult(parseMe(it), it.optBoolean("granted", true))
        }
    }

    /**
     * Starts a web payment for the catalog [productId] and returns the redirect URL to open in
     * the browser.
     */
    fun createWebPayment(productId: String): String {
        // The platform is fixed to "android"; the server answers with the URL to open.
        val body = JSONObject().put("product_id", productId).put("platform", "android")
            .toString().toRequestBody(jsonType)
        // A success response without redirect_url throws JSONException rather than returning an
        // empty string.
        return exec(authed(req("/v1/payments/web/create")).post(body).build())
            .getString("redirect_url")
    }

    /**
     * The web-package catalog route (unauthenticated). Returns product_id → server toman price.
     */
    fun webCatalog(): Map<String, Int> {
        // Unauthenticated route; items is read with getJSONArray, so a response without it throws
        // instead of yielding an empty map.
        val arr = exec(req("/v1/payments/catalog").get().build()).getJSONArray("items")
        // A plain mutable map, so a duplicated product_id keeps the price of its last occurrence.
        val out = mutableMapOf<String, Int>()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            // Both keys are required per item. For example,
            // {"product_id":"p1","price_toman":49000} adds p1 → 49000.
            out[it.getString("product_id")] = it.getInt("price_toman")
        }
        return out
    }

    /**
     * Unauthenticated version check. update defaults to "none", the strings default to "" and
     * latest_build defaults to 0, so a bare {} reads as "no update".
     */
    fun appVersion(): AppVersion = exec(req("/v1/app/version").get().build()).let {
        AppVersion(
            it.optString("update", "none"),
            it.optString("latest_version"),
            it.optInt("latest_build"),
            it.optString("message"),
            it.optString("apk_url"),
            it.optString("apk_sha256"),
        )
    }

    // `is_test_account` and `use_case` are null when missing or JSON null (and `use_case` also
    // when blank).
    private fun parseMe(o: JSONObject): Me =
        o.getJSONObject("entitlements").let { e ->
            Me(
                phone = o.optString("phone"),
                status = o.optString("status"),
                entitlements = Entitlements(
                    planId = e.optString("plan_id"),
                    subStatus = e.optString("subscription_status"),
                    monthlyIncluded = e.optInt("monthly_included_minutes"),
                    monthlyRemaining = e.optInt("monthly_remaining_minutes"),
                    topupRemaining = e.optInt("topup_remaining_minutes"),
                    currentPeriodEnd = parseRfc3339(e.optString("current_period_end")),
                    autoRenewing = e.optBoolean("auto_renewing"),
                    packages = parsePackages(e.optJSONArray("packages")),
                    totalRemaining = if (e.has("total_remaining_minutes") && !e.isNull("total_remaining_minutes"))
                        e.optInt("total_remaining_minutes") else null,
                ),
                createdAt = parseRfc3339(o.optString("created_at")),
                attribution = parseAttribution(o.optJSONObject("attribution")),
                earlyAccess = parseStringArray(o.optJSONArray("early_access")),
                isTestAccount = if (o.has("is_test_account") && !o.isNull("is_test_account"))
                    o.optBoolean("is_test_account") else null,
                useCase = if (o.has("use_case") && !o.isNull("use_case"))
                    o.optString("use_case").takeIf { it.isNotBlank() } else null,
                unfinishedCheckout = o.optJSONObject("unfinished_checkout")?.let { c ->
                    val id = c.optString("id")
                    // The checkout only counts when both ids are non-blank:
                    // {"id":"c1","product_id":""} yields null, and so does a missing
                    // unfinished_checkout object.
                    val productId = c.optString("product_id")
                    // Returning null here makes unfinishedCheckout null in Me, the same as when
                    // the object is absent.
                    if (id.isNotBlank() && productId.isNotBlank()) UnfinishedCheckout(id, productId) else null
                },
            )
        }

    /** Test hook: exposes [parseMe] to unit tests. */
    internal fun parseMeForTest(o: JSONObject): Me = parseMe(o)

    /**
     * Turns a JSON array into its non-blank string entries; optString gives the string form of
     * each entry, so ["a","",3] becomes [a, 3] and null becomes an empty list.
     */
    private fun parseStringArray(a: org.json.JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }

    /**
     * Builds the package list for the entitlements block; a null array gives an empty list.
     */
    private fun parsePackages(a: org.json.JSONArray?): List<PackageView> {
        if (a == null) return emptyList()
        val out = mutableListOf<PackageView>()
        for (i in 0 until a.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole /v1/me
            // parse.
            val p = a.optJSONObject(i) ?: continue
            // plan_id and gift_sender_name become null for JSON null. expires_at reads as 0 when
            // absent or null, because isNull is also true for a missing key. The sender name is
            // trimmed, and a blank name becomes null.
            out.add(PackageView(
                kind = p.optString("kind"),
                planId = p.opt("plan_id")?.takeIf { it != JSONObject.NULL }?.toString(),
                minutes = p.optInt("minutes"),
                remaining = p.optInt("remaining"),
                expiresAt = if (p.isNull("expires_at")) 0L else parseRfc3339(p.optString("expires_at")),
                giftSenderName = p.opt("gift_sender_name")?.takeIf { it != JSONObject.NULL }
                    ?.toString()?.trim()?.takeIf { it.isNotBlank() },
            ))
        }
        return out
    }

    /** The attribution block from /v1/me (null when absent). */
    private fun parseAttribution(o: JSONObject?): Attribution? {
        // No attribution object means no Attribution at all, rather than one with empty fields.
        if (o == null) return null
        // Either nested object may be missing; the safe calls below then leave all of its fields
        // null.
        val acq = o.optJSONObject("acquisition")
        val cur = o.optJSONObject("current")
        // adid defaults to "" and is_retargeted to false, while the network and campaign fields go
        // through optNullableString, so blank values read as null.
        return Attribution(
            adid = o.optString("adid"),
            acquisitionNetwork = acq?.optNullableString("network"),
            acquisitionCampaign = acq?.optNullableString("campaign"),
            currentNetwork = cur?.optNullableString("network"),
            currentCampaign = cur?.optNullableString("campaign"),
            currentAdgroup = cur?.optNullableString("adgroup"),
            currentCreative = cur?.optNullableString("creative"),
            isRetargeted = o.optBoolean("is_retargeted"),
        )
    }

    /** Posts attribution fields to the backend; blank values are left out. */
    @Throws(JSONException::class)
    fun postAttribution(fields: Map<String, String>) {
        // Copies the map into a JSON object, skipping blank values: {"network":"x","campaign":""}
        // sends only network.
        val body = JSONObject()
        fields.forEach { (k, v) -> if (v.isNotBlank()) body.put(k, v) }
        // Authenticated POST; the response is discarded, so success means only that exec did not
        // throw.
        exec(authed(req("/v1/attribution").post(body.toString().toRequestBody(jsonType))).build())
    }

    // Records the user's interest in a feature.
    fun postFeatureInterest(feature: String) {
        // Sends the feature key as given; the response body is not read.
        val body = JSONObject().put("feature", feature).toString()
        exec(authed(req("/v1/feature-interest").post(body.toRequestBody(jsonType))).build())
    }

    /** Dismisses the pending unfinished checkout with the given [id]. */
    @Throws(JSONException::class)
    fun dismissUnfinishedCheckout(id: String) {
        // The backend identifies the checkout by id; nothing from the response is used.
        val body = JSONObject().put("id", id).toString()
        exec(authed(req("/v1/me/unfinished-checkout/dismiss").post(body.toRequestBody(jsonType))).build())
    }

    // The signed-in user's gift inbox.
    fun giftInbox(): GiftInbox {
        // Both lists are optional in the response; parseGiftInbox reads a missing list as empty.
        val o = exec(authed(req("/v1/gifts/inbox").get()).build())
        return parseGiftInbox(o)
    }

    // Marks the gift as celebrated on the backend.
    fun markGiftCelebrated(id: String) {
        // The id goes into the path unencoded. OkHttp needs a body for POST, so an empty body with
        // no content type is sent.
        exec(authed(req("/v1/gifts/$id/celebrated").post("".toRequestBody(null))).build())
    }

    // Claims a pending gift and returns the resulting gift item.
    fun claimPendingGift(id: String): GiftItem {
        // Unlike markGiftCelebrated, the response here is a single gift object, so its id is
        // required.
        val o = exec(authed(req("/v1/gifts/$id/claim-pending").post("".toRequestBody(null))).build())
        return parseGiftItem(o)
    }

    /**
     * Maps one gift. id is required, the other strings default to "", and both timestamps read as
     * 0L when absent or JSON null.
     */
    private fun parseGiftItem(o: JSONObject) =
        GiftItem(
            id = o.getString("id"),
            senderName = o.optString("sender_name"),
            recipientName = o.optString("recipient_name"),
            message = o.optString("message"),
            planId = o.optString("plan_id"),
            planName = o.optString("plan_name"),
            minutes = o.optInt("minutes"),
            claimedAt = if (o.isNull("claimed_at")) 0L else parseRfc3339(o.optString("claimed_at")),
            packageExpiresAt = if (o.isNull("package_expires_at")) 0L else parseRfc3339(o.optString("package_expires_at")),
        )

    /** Parses the celebrate and pending gift lists; a missing list reads as empty. */
    private fun parseGiftInbox(o: JSONObject): GiftInbox {
        // A missing array reads as an empty list.
        fun parseGiftList(which: JSONArray?) =
            (0 until (which ?: JSONArray()).length()).map { parseGiftItem((which ?: JSONArray()).getJSONObject(it)) }
        // Each list is parsed independently; a non-object entry in either one makes getJSONObject
        // throw.
        return GiftInbox(parseGiftList(o.optJSONArray("celebrate")), parseGiftList(o.optJSONArray("pending")))
    }

    /** Exposed for tests of the gift inbox parsing. */
    internal fun parseGiftInboxForTest(o: JSONObject): GiftInbox = parseGiftInbox(o)

    /** All notes; a non-blank `q` is sent as a search query. */
    fun listNotes(q: String? = null): List<Note> {
        // The query is form-encoded, so "team notes" becomes "/v1/notes?q=team+notes". A null or
        // blank query fetches the plain list.
        val path =
            if (q.isNullOrBlank()) "/v1/notes"
            else "/v1/notes?q=" + URLEncoder.encode(q, "UTF-8")
        // A response without notes reads as an empty list.
        val arr = exec(authed(req(path).get()).build()).optJSONArray("notes")
            ?: JSONArray()
        // Each entry must be an object with an id, or parseNote throws.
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
        // Builds a partial update. Null parameters are left out, while an empty string or empty
        // list is sent and so can clear the field.
        val body = JSONObject().apply {
            title?.let { put("title", it) }
            text?.let { put("text", it) }
            // Tags are sent as a JSON array copied from the list.
            tags?.let { put("tags", JSONArray(it)) }
            // Speaker names go as an object keyed by speaker label.
            speakerNames?.let { put("speaker_names", JSONObject(it)) }
            templateId?.let { put("template_id", it) }
            bodyMd?.let { put("body_md", it) }
            cleanedText?.let { put("cleaned_text", it) }
        }
        // The PATCH response is the updated note, parsed the same way as getNote.
        return parseNote(
            exec(authed(req("/v1/notes/$id").patch(body.toString().toRequestBody(jsonType))).build()),
        )
    }

    /**
     * The user's note templates together with the default and preferred template ids
     * and the block presets.
     */
    fun listTemplates(): TemplatesResult {
        // The response root holds the template list, the default and preferred ids, and the block
        // presets.
        val root = exec(authed(req("/v1/templates").get()).build())
        // A missing template list reads as empty.
        val arr = root.optJSONArray("templates") ?: JSONArray()
        val list = (0 until arr.length()).map { parseTemplate(arr.getJSONObject(it)) }
        // The default id is null when absent, JSON null or blank, which matches optNullableString
        // used for the preferred id below.
        val defaultId = if (root.isNull("default_template_id")) null else root.optString("default_template_id").ifBlank { null }
        // Presets default to an empty list; each entry must be an object, and its four strings
        // default to "".
        val presetsArr = root.optJSONArray("block_presets") ?: JSONArray()
        val presets = (0 until presetsArr.length()).map {
            val o = presetsArr.getJSONObject(it)
            BlockPreset(o.optString("key"), o.optString("title"), o.optString("shape"), o.optString("instruction"))
        }
        // The preferred id is read separately and may be null while the default id is set.
        return TemplatesResult(
            list, defaultId,
            root.optNullableString("preferred_template_id"), presets,
        )
    }

    /** Create a user template; a null prompt is sent as empty. */
    fun createTemplate(body: TemplateSaveBody): Template {
        // A new template always carries a prompt key: a null prompt is sent as "".
        val json = templateJson(body).put("prompt", body.prompt ?: "")
        return parseTemplate(exec(authed(req("/v1/templates").post(json.toString().toRequestBody(jsonType))).build()))
    }

    /** Edit a user template; the prompt is only sent when set. */
    fun updateTemplate(id: String, body: TemplateSaveBody): Template {
        // On update a null prompt is simply not put, so the request carries no prompt key at all.
        val json = templateJson(body)
        body.prompt?.let { json.put("prompt", it) }
        return parseTemplate(exec(authed(req("/v1/templates/$id").patch(json.toString().toRequestBody(jsonType))).build()))
    }

    /**
     * The fields shared by create and update. Detail level and output language fall back
     * to their defaults; blocks and style are only sent when blocks is set.
     */
    private fun templateJson(body: TemplateSaveBody): JSONObject {
        // name and extract_actions are always sent. Detail level and language are normalised
        // first, so a detailLevel of "verbose" goes out as "standard".
        val json = JSONObject().put("name", body.name).put("extract_actions", body.extractActions)
            .put("detail_level", TemplateSettings.detailLevelOrDefault(body.detailLevel))
            .put("output_language", TemplateSettings.outputLanguageOrDefault(body.outputLanguage))
        // With blocks null, neither blocks nor style is sent. An empty list sends an empty array
        // plus style.
        body.blocks?.let { blocks ->
            val arr = JSONArray()
            // Each block carries id, title, instruction and shape; preset is added only when the
            // block has one.
            for (b in blocks) arr.put(JSONObject().put("id", b.id).put("title", b.title)
                .put("instruction", b.instruction).put("shape", b.shape)
                .also { o -> b.preset?.let { o.put("preset", it) } })
            json.put("blocks", arr)
            // Style is tied to blocks and is sent as "" when null.
            json.put("style", body.style ?: "")
        }
        return json
    }

    /** Delete a user template. */
    fun deleteTemplate(id: String) {
        // Deletes by id; the response body is ignored.
        exec(authed(req("/v1/templates/$id").delete()).build())
    }

    /** Parses a template; blank optional strings read as null and a blank block shape as "list". */
    private fun parseTemplate(o: JSONObject): Template {
        // An absent blocks array leaves blocks null rather than empty, so the caller can tell "no
        // structured blocks" from an empty list.
        val blocksArr = o.optJSONArray("blocks")
        val blocks = blocksArr?.let { arr ->
            (0 until arr.length()).map {
                val b = arr.getJSONObject(it)
                // A blank shape is read as SHAPE_LIST, and a blank preset as null.
                TemplateBlock(
                    b.optString("id"), b.optString("title"), b.optString("instruction"),
                    b.optString("shape").ifBlank { SHAPE_LIST },
                    b.optNullableString("preset"),
                )
            }
        }
        // extract_actions defaults to true when absent, and offers_jozve to false. Blank
        // detail_level and output_language are turned into null first, so they fall back to
        // "standard" and "fa".
        return Template(
            id = o.getString("id"), name = o.optString("name"), prompt = o.optString("prompt"),
            isBuiltin = o.optBoolean("is_builtin"),
            originBuiltinId = if (o.isNull("origin_builtin_id")) null else o.optString("origin_builtin_id").ifBlank { null },
            extractActions = o.optBoolean("extract_actions", true),
            offersJozve = o.optBoolean("offers_jozve", false),
            detailLevel = TemplateSettings.detailLevelOrDefault(o.optString("detail_level").ifBlank { null }),
            outputLanguage = TemplateSettings.outputLanguageOrDefault(o.optString("output_language").ifBlank { null }),
            blocks = blocks, style = o.optNullableString("style"),
        )
    }

    /** All collections. */
    fun listCollections(): List<Collection> {
        // A missing collections array reads as empty.
        val arr = exec(authed(req("/v1/collections").get()).build()).optJSONArray("collections")
            ?: JSONArray()
        // Each entry goes through parseCollection, which requires an id.
        return (0 until arr.length()).map { parseCollection(arr.getJSONObject(it)) }
    }

    /**
     * Fetches one collection, including any embedded notes the server returns.
     */
    fun getCollection(id: String): Collection =
        parseCollection(exec(authed(req("/v1/collections/$id").get()).build()))

    /** Attach existing notes to a collection. */
    fun addNotesToCollection(id: String, noteIds: List<String>): Collection {
        // Note ids are sent as a JSON array; the response is the updated collection.
        val body = JSONObject().put("note_ids", JSONArray(noteIds))
        return parseCollection(
            exec(authed(req("/v1/collections/$id/notes").post(body.toString().toRequestBody(jsonType))).build()),
        )
    }

    /** Create a collection; a blank intro is left out. */
    fun createCollection(title: String?, intro: String?): Collection {
        // put with a null value leaves the title key out, so a null title is not sent as JSON
        // null.
        val body = JSONObject().put("title", title).apply {
            // A blank intro is omitted rather than sent as an empty string.
            if (!intro.isNullOrBlank()) put("intro", intro)
        }
        // The server's reply is parsed as the new collection.
        return parseCollection(exec(authed(req("/v1/collections").post(body.toString().toRequestBody(jsonType))).build()))
    }

    /** Edit a collection; only the non-null fields are sent. */
    fun updateCollection(id: String, title: String?, intro: String?): Collection {
        // Only non-null fields are put, so an empty string is sent and can clear a title or intro,
        // while null leaves the field out.
        val body = JSONObject().apply {
            title?.let { put("title", it) }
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
        // The body is an empty object when no publisher name is given.
        val body = JSONObject().apply {
            if (!publisherName.isNullOrBlank()) put("publisher_name", publisherName)
        }
        // The publish response is read directly rather than through parsePublished, but with the
        // same field rules.
        val j = exec(
            authed(
                req("/v1/collections/$id/publish").post(body.toString().toRequestBody(jsonType)),
            ).build(),
        )
        // slug, url and published_at default to ""; a JSON-null or blank publisher name becomes
        // null.
        return Published(
            slug = j.optString("slug"),
            url = j.optString("url"),
            publishedAt = j.optString("published_at"),
            publisherName = if (j.isNull("publisher_name")) null else j.optString("publisher_name").ifBlank { null },
        )
    }

    /** Unpublish a collection. */
    fun unpublishCollection(id: String) {
        // Uses the same path as publishCollection with DELETE.
        exec(authed(req("/v1/collections/$id/publish").delete()).build())
    }

    /**
     * Builds a Collection from its JSON; id is required.
     */
    private fun parseCollection(o: JSONObject): Collection {
        // Embedded notes are optional; when present, each one must be a note object with an id.
        val notes = o.optJSONArray("notes")
            ?.let { arr -> (0 until arr.length()).map { parseNote(arr.getJSONObject(it)) } }
            ?: emptyList()
        // intro is null when absent, JSON null or blank, and updated_at and published follow the
        // shared parsers.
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
        // The segment index goes into the path as a plain number, and the body carries only the
        // new text.
        val body = JSONObject().put("text", text).toString().toRequestBody(jsonType)
        // The response is the whole updated note, not just the segment.
        return parseNote(exec(authed(req("/v1/notes/$id/segments/$index").patch(body)).build()))
    }

    /** DELETE /v1/notes/{id} — delete a note. */
    fun deleteNote(id: String) {
        // Deletes the note; nothing is returned.
        exec(authed(req("/v1/notes/$id").delete()).build())
    }

    /** POST /v1/notes/{id}/retry-transcription — retry the transcription. */
    fun retryTranscription(id: String) {
        // A bodiless POST; the server does the retry and the response is ignored.
        exec(authed(req("/v1/notes/$id/retry-transcription").post("".toRequestBody(null))).build())
    }

    /** POST /v1/notes/{id}/regenerate — regenerate the note. */
    fun regenerateNote(id: String) {
        // A bodiless POST; the response is ignored, so the caller learns the new state by
        // refetching the note.
        exec(authed(req("/v1/notes/$id/regenerate").post("".toRequestBody(null))).build())
    }

    /** POST /v1/notes/{id}/jozve — request jozve generation. */
    fun generateJozve(id: String) {
        // A bodiless POST, handled like regenerateNote.
        exec(authed(req("/v1/notes/$id/jozve").post("".toRequestBody(null))).build())
    }

    /** POST /v1/notes/{id}/share — create a share link. */
    fun createNoteShare(id: String): NoteShare {
        // Creates a share link for the note.
        val o = exec(authed(req("/v1/notes/$id/share").post("".toRequestBody(null))).build())
        // Missing token or url fields come back as "" rather than throwing.
        return NoteShare(o.optString("token"), o.optString("url"))
    }

    /** DELETE /v1/notes/{id}/share — revoke the share link. */
    fun revokeNoteShare(id: String) {
        // Uses the same share path with DELETE.
        exec(authed(req("/v1/notes/$id/share").delete()).build())
    }

    /**
     * POST /v1/notes/{id}/publish — publish the note.
     * A null or blank publisherName is left out of the request body.
     */
    fun publishNote(id: String, publisherName: String? = null): Published {
        // The body is an empty object when the publisher name is null or blank.
        val body = JSONObject().apply {
            if (!publisherName.isNullOrBlank()) put("publisher_name", publisherName)
        }.toString().toRequestBody(jsonType)
        // Publishes the note and reads the returned page details.
        val o = exec(
            authed(req("/v1/notes/$id/publish").post(body)).build(),
        )
        // Same parsing rules as parsePublished: the strings default to "", and a null or blank
        // publisher name becomes null.
        return Published(
            slug = o.optString("slug"),
            url = o.optString("url"),
            publishedAt = o.optString("published_at"),
            publisherName = if (o.isNull("publisher_name")) null else o.optString("publisher_name").ifBlank { null },
        )
    }

    /** DELETE /v1/notes/{id}/publish — remove the published page. */
    fun unpublishNote(id: String) {
        // Uses the same publish path with DELETE.
        exec(authed(req("/v1/notes/$id/publish").delete()).build())
    }

    /**
     * PATCH /v1/notes/{id}/publish/slug — rename the public URL slug from `base` and
     * return the new link.
     */
    fun renameNoteSlug(id: String, base: String): RenamedLink {
        // Only the base is sent; the server derives the final slug from it.
        val body = JSONObject().put("base", base).toString().toRequestBody(jsonType)
        // Renames the public slug.
        val o = exec(
            authed(req("/v1/notes/$id/publish/slug").patch(body)).build(),
        )
        // The slug and url default to "" when missing.
        return RenamedLink(slug = o.optString("slug"), url = o.optString("url"))
    }

    /**
     * Shared parser for the published block on notes and collections; a missing block means the
     * item is not published.
     */
    private fun parsePublished(o: JSONObject?): Published? {
        if (o == null) return null
        // A JSON-null publisher_name is checked before optString, so it never turns into a literal
        // string.
        return Published(
            slug = o.optString("slug"),
            url = o.optString("url"),
            publishedAt = o.optString("published_at"),
            publisherName = if (o.isNull("publisher_name")) null else o.optString("publisher_name").ifBlank { null },
        )
    }

    /** GET /v1/tags — the user's tags. */
    fun listTags(): List<String> {
        // Blank tag entries are dropped by stringList, and a missing array gives an empty list.
        return stringList(exec(authed(req("/v1/tags").get()).build()).optJSONArray("tags"))
    }

    /**
     * GET /v1/tags/usage — tags with per-tag counts of notes and tasks carrying them.
     * Entries with a blank name are dropped.
     */
    fun tagUsage(): List<TagUsage> {
        // A response without a tags array yields an empty list straight away.
        val arr = exec(authed(req("/v1/tags/usage").get()).build()).optJSONArray("tags")
            ?: return emptyList()
        // Non-object entries are skipped. The counts default to 0, and entries whose name is blank
        // are removed afterwards.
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
        // Both names are sent as given.
        val body = JSONObject().put("from", from).put("to", to)
            .toString().toRequestBody(jsonType)
        // Renames the tag and reads back the counts.
        val o = exec(authed(req("/v1/tags/rename").post(body)).build())
        // The returned counts default to 0 when the server omits them.
        return TagChangeCount(o.optInt("notes"), o.optInt("tasks"))
    }

    /** POST /v1/tags/delete — remove tag [name] from every note and task that carries it. */
    fun deleteTag(name: String): TagChangeCount {
        // Only the tag name is sent.
        val body = JSONObject().put("name", name).toString().toRequestBody(jsonType)
        // Deletes the tag and reads back the counts.
        val o = exec(authed(req("/v1/tags/delete").post(body)).build())
        // Counts are read the same way as in renameTag.
        return TagChangeCount(o.optInt("notes"), o.optInt("tasks"))
    }

    /**
     * Only id is required; getString throws JSONException if it is missing. Absent fields fall
     * back to "voice" for type, "ready" for status and "other" for category. The isNull guards
     * keep a JSON null from becoming the text "null". partialKnown follows has(), which is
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
            // Share is set only when the response holds a share object; its token and url default
            // to "".
            NoteShare(it.optString("token"), it.optString("url"))
        },
        published = parsePublished(o.optJSONObject("published")),
        speakerCount = o.optInt("speaker_count"),
        segments = parseSegments(o.optJSONArray("segments")),
        speakerNames = parseStringMap(o.optJSONObject("speaker_names")),
        speakerNameSuggestions = parseStringMap(o.optJSONObject("speaker_name_suggestions")),
        partial = parsePartial(o),
        partialKnown = o.has("partial"),
    )

    // ── Tasks ────────────────────────────────────────────────────────────────

    fun listTasks(status: String = "open", tag: String? = null): List<Task> {
        // The status is always present and form-encoded, so the default query is
        // "/v1/tasks?status=open".
        val path = buildString {
            append("/v1/tasks?status=").append(URLEncoder.encode(status, "UTF-8"))
            // The tag is added only when non-blank: status "done" with tag "work item" gives
            // "/v1/tasks?status=done&tag=work+item".
            if (!tag.isNullOrBlank()) append("&tag=").append(URLEncoder.encode(tag, "UTF-8"))
        }
        // A missing tasks array reads as empty.
        val arr = exec(authed(req(path).get()).build()).optJSONArray("tasks") ?: JSONArray()
        // Each entry goes through parseTask, which requires an id.
        return (0 until arr.length()).map { parseTask(arr.getJSONObject(it)) }
    }

    /**
     * Creates a task from its text.
     */
    fun createTask(text: String, tags: List<String> = emptyList()): Task {
        // An empty tag list is left out instead of being sent as [].
        val body = JSONObject().put("text", text)
            .apply { if (tags.isNotEmpty()) put("tags", JSONArray(tags)) }
            .toString().toRequestBody(jsonType)
        // The created task is parsed from the response.
        return parseTask(exec(authed(req("/v1/tasks").post(body)).build()))
    }

    /**
     * Partial task update: each null parameter is omitted.
     */
    fun updateTask(
        id: String,
        done: Boolean? = null,
        text: String? = null,
        tags: List<String>? = null,
    ): Task {
        // A null parameter is left out of the body.
        val body = JSONObject().apply {
            // done=false is still sent, because only null is skipped.
            if (done != null) put("done", done)
            if (text != null) put("text", text)
            // An empty list is sent as [], which differs from passing null.
            if (tags != null) put("tags", JSONArray(tags))
        }.toString().toRequestBody(jsonType)
        // The response is the updated task.
        return parseTask(exec(authed(req("/v1/tasks/$id").patch(body)).build()))
    }

    /**
     * Deletes a task by id.
     */
    fun deleteTask(id: String) {
        // The response is ignored.
        exec(authed(req("/v1/tasks/$id").delete()).build())
    }

    /**
     * Tags used on tasks, with blank entries dropped.
     */
    fun listTaskTags(): List<String> =
        stringList(exec(authed(req("/v1/tasks/tags").get()).build()).optJSONArray("tags"))

    /**
     * Maps one task. id is required, origin defaults to "manual", and note_id and note_title
     * become null when absent, JSON null or blank.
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
     * Same rule as parseStringArray: blank entries are dropped and a null array gives an empty
     * list.
     */
    private fun stringList(arr: JSONArray?): List<String> =
        arr?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } }
            ?: emptyList()

  /** Speaker segments; a null array or non-object entries yield nothing. */
  private fun parseSegments(arr: JSONArray?): List<SpeakerSegment> {
    // A null array yields an empty list.
    if (arr == null) return emptyList()
    // Non-object entries are skipped. Missing start_sec or end_sec read as 0.0, and speaker and
    // text default to "".
    return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { SpeakerSegment(it.optString("speaker"), it.optDouble("start_sec", 0.0), it.optDouble("end_sec", 0.0), it.optString("text")) } }
  }

  /** Flat string map in key order; empty when the object is null. */
  private fun parseStringMap(o: JSONObject?): Map<String, String> {
    // A null object yields an empty map.
    if (o == null) return emptyMap()
    // A LinkedHashMap keeps the order in which o.keys() returns the entries.
    val m = LinkedHashMap<String, String>()
    // Values come through optString, so a numeric value is stored as its string form.
    for (k in o.keys()) m[k] = o.optString(k)
    return m
  }

  /** POST /v1/auth/logout — best effort. */
  fun logout() {
    // Errors are swallowed, whether ApiException, IOException or JSONException, so logout never
    // throws. An empty byte array provides the body POST needs.
    runCatching { exec(authed(req("/v1/auth/logout").post(ByteArray(0).toRequestBody())).build()) }
  }
  /** POST /v1/push/subscribe — register this device's FCM token (best-effort, fail-quiet). */
  fun subscribePush(fcmToken: String) {
    // The token is sent with a fixed platform value; the object is built outside runCatching.
    val b = JSONObject().put("platform", "android_fcm").put("token", fcmToken)
    // Failures are swallowed, so the caller cannot tell whether registration succeeded.
    runCatching {
      // Registers the token.
      exec(authed(req("/v1/push/subscribe").post(b.toString().toRequestBody(jsonType))).build())
    }
  }
  /** DELETE /v1/push/subscribe — best effort. */
  fun unsubscribePush() {
    // Failures are swallowed here too.
    runCatching { exec(authed(req("/v1/push/subscribe").delete()).build()) }
  }
  /**
   * Single-request upload path: the multipart form from createForm goes through uploadClient, so a
   * slow upload has no overall deadline. The reply is parsed by parseCreated, so a missing id
   * throws.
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
   * or blank note_id becomes null. partialKnown records whether the key exists at all, so a
   * "partial" that is present but not an object still reads as present, with partial null.
   */
  internal fun parseCreated(json: JSONObject): Created = Created(id = json.getString("id"), status = json.optString("status", "queued"), noteId = json.takeIf { !it.isNull("note_id") }?.optString("note_id")?.takeIf(String::isNotBlank), partial = parsePartial(json), partialKnown = json.has("partial"))

  /** Server "partial" field; null when absent. */
  private fun parsePartial(o: JSONObject): Partial? = o.optJSONObject("partial")?.let { Partial(it.optInt("covered_sec"), it.optInt("source_sec")) }

  /** POST /v1/notes/:id/append-audio — uploads audio to append to an existing note. */
  fun appendAudio(noteId: String, audio: File, requestId: String, onProgress: ((Long, Long) -> Unit)? = null, startSec: Int? = null): Created {
    // The append also runs on uploadClient. The response names its job transcription_id, not id.
    val j = exec(authed(req("/v1/notes/$noteId/append-audio").post(appendForm(audio, requestId, onProgress, startSec))).build(), uploadClient)
    // Unlike parseCreated, a missing transcription_id reads as "" rather than throwing, and status
    // defaults to "transcribing".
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
   * request_id, size, ext and purpose are always sent. note_id, duration_hint_sec, first_minutes
   * and start_sec are added only when non-null.
   */
  internal fun startPayload(b: StartBody): JSONObject = JSONObject().put("request_id", b.requestId).put("size", b.size).put("ext", b.ext).put("purpose", b.purpose)
    .also { p -> b.noteId?.let { p.put("note_id", it) }; b.durationHintSec?.let { p.put("duration_hint_sec", it) }; b.firstMinutes?.let { p.put("first_minutes", it) }; b.startSec?.let { p.put("start_sec", it) } }
  /**
   * upload_id and part_size are required. done and parts default to empty, and each part must
   * carry n, url and size, or getInt, getString or getLong throws.
   */
  private fun parseSession(o: JSONObject): UploadSession = UploadSession(
    uploadId = o.getString("upload_id"), partSize = o.getLong("part_size"),
    done = o.optJSONArray("done")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList(),
    parts = o.optJSONArray("parts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let { p -> PartUrl(p.getInt("n"), p.getString("url"), p.getLong("size")) } } } ?: emptyList())
  /**
   * Lets unit tests run the private note parser directly.
   */
  internal fun parseNoteForTest(o: JSONObject): Note = parseNote(o)
  /**
   * Lets unit tests run the private session parser directly.
   */
  internal fun parseSessionForTest(o: JSONObject): UploadSession = parseSession(o)
  /** POST /v1/uploads/:id/parts — fresh presigned URLs + which parts are done (resume). */
  fun resumeUpload(uploadId: String): UploadSession = parseSession(exec(authed(req("/v1/uploads/$uploadId/parts").post("".toRequestBody(null))).build()))
  /** DELETE /v1/uploads/:id — abort the upload. */
  fun cancelUpload(uploadId: String) { exec(authed(req("/v1/uploads/$uploadId").delete()).build()) }
  /** PUT one part straight to the bucket URL. No app auth header — it's presigned. */
  fun putPart(url: String, file: File, offset: Long, size: Long, onSent: (Long) -> Unit): Int = try {
    // The part is sent as a PUT to the presigned URL on bucketClient, with no client header or
    // bearer token.
    val r = Request.Builder().url(url).put(FilePartBody(file, offset, size, onSent)).build()
    // The status code is returned rather than checked, so the caller decides what counts as
    // success. Any exception gives 0, which is distinct from every HTTP code; use closes the
    // response in both cases.
    bucketClient.newCall(r).execute().use { it.code }
  } catch (_: Exception) { 0 }
  /** POST /v1/transcriptions {upload_id}. */
  fun completeTranscription(uploadId: String, requestId: String, captureMethod: String?, templateId: String?, collectionId: String?, firstMinutes: Int? = null): Created =
    parseCreated(exec(authed(req("/v1/transcriptions").post(completeCreatePayload(uploadId, requestId, captureMethod, templateId, collectionId, firstMinutes).toString().toRequestBody(jsonType))).build()))
  /**
   * client and app_version are fixed values; template_id and collection_id are sent only when
   * non-blank, and the other optional fields only when non-null.
   */
  internal fun completeCreatePayload(uploadId: String, requestId: String, captureMethod: String?, templateId: String?, collectionId: String?, firstMinutes: Int?): JSONObject =
    JSONObject().put("upload_id", uploadId).put("request_id", requestId).put("client", "android").put("app_version", "1.19.0")
      .also { p -> captureMethod?.let { p.put("capture_method", it) }; if (!templateId.isNullOrBlank()) p.put("template_id", templateId); if (!collectionId.isNullOrBlank()) p.put("collection_id", collectionId); firstMinutes?.let { p.put("first_minutes", it) } }
  /** POST /v1/notes/:id/append-audio {upload_id}. */
  fun completeAppend(noteId: String, uploadId: String, requestId: String, startSec: Int? = null): Created {
    // Completes an upload-session append on the default client, since only JSON is sent.
    val j = exec(authed(req("/v1/notes/$noteId/append-audio").post(completeAppendPayload(uploadId, requestId, startSec).toString().toRequestBody(jsonType))).build())
    // Parsed like appendAudio: transcription_id defaults to "" and status to "transcribing".
    return Created(id = j.optString("transcription_id"), status = j.optString("status", "transcribing"))
  }
  /**
   * start_sec is present only when the caller gives an anchor.
   */
  internal fun completeAppendPayload(uploadId: String, requestId: String, startSec: Int?): JSONObject = JSONObject().put("upload_id", uploadId).put("request_id", requestId)
    .also { p -> startSec?.let { p.put("start_sec", it) } }
  /**
   * status is required. text and error are read only when their keys exist, so their absence gives
   * null rather than "".
   */
  fun getTranscription(id: String): Transcription { val j = exec(authed(req("/v1/transcriptions/$id").get()).build()); return Transcription(status = j.getString("status"), text = if (j.has("text")) j.getString("text") else null, error = if (j.has("error")) j.getString("error") else null) }
  /**
   * unread defaults to 0, a missing items array gives an empty list, and promote is parsed only
   * when it is an object.
   */
  fun messageInbox(): MessageInbox { val j = exec(authed(req("/v1/messages?client=android").get()).build()); val arr = j.optJSONArray("items") ?: JSONArray(); return MessageInbox(j.optInt("unread"), (0 until arr.length()).map { parseMessageItem(arr.getJSONObject(it)) }, j.optJSONObject("promote")?.let(::parseMessageItem)) }

    /**
     * Fetches one message with its questions and any answers already given.
     */
    fun message(id: String): MessageDetail {
        // The id is URL-encoded before it goes into the path.
        val j = exec(authed(req("/v1/messages/${enc(id)}?client=android").get()).build())
        // Missing questions or answers arrays read as empty.
        val qs = j.optJSONArray("questions") ?: JSONArray()
        val ans = j.optJSONArray("answers") ?: JSONArray()
        // The message fields come from the root object, so the root must carry an id.
        val msg = parseMessageItem(j)
        // Each question must be an object with an id; text and kind default to "".
        val questions = (0 until qs.length()).map { i ->
            val q = qs.getJSONObject(i)
            // A question without options gets an empty option list.
            val opts = q.optJSONArray("options") ?: JSONArray()
            MessageQuestion(
                id = q.getString("id"),
                text = q.optString("text"),
                kind = q.optString("kind"),
                optional = q.optBoolean("optional"),
                options = (0 until opts.length()).map { o ->
                    val oo = opts.getJSONObject(o)
                    // An option's key and label default to "".
                    MessageOption(oo.optString("key"), oo.optString("label"))
                },
            )
        }
        // Each answer keeps its question id, selected option keys and optional free text.
        val answers = (0 until ans.length()).map { i ->
            val a = ans.getJSONObject(i)
            // A missing option_keys array means no options were picked.
            val keys = a.optJSONArray("option_keys") ?: JSONArray()
            MessageAnswer(
                questionId = a.optString("question_id"),
                optionKeys = (0 until keys.length()).map { k -> keys.getString(k) },
                text = a.optNullableString("text"),
            )
        }
        // Bundles the message with its questions and answers.
        return MessageDetail(msg, questions, answers)
    }

    /**
     * Each of these three calls posts to the message path with its action as the final segment.
     */
    fun markMessageSeen(id: String) = postMessage(id, "seen")
    fun markMessageDismissed(id: String) = postMessage(id, "dismissed")
    fun markMessagePromoted(id: String) = postMessage(id, "promoted")

    /**
     * Each answer becomes one object carrying question_id; option_keys is added only when
     * non-empty, and text only when non-null.
     */
    fun submitMessageAnswers(id: String, answers: List<MessageAnswer>) {
        val arr = JSONArray().apply {
            answers.forEach { a ->
                put(JSONObject().apply {
                    put("question_id", a.questionId)
                    if (a.optionKeys.isNotEmpty()) put("option_keys", JSONArray(a.optionKeys))
                    a.text?.let { put("text", it) }
                })
            }
        }
        // The answers are wrapped under the answers key.
        val body = JSONObject().put("answers", arr).toString().toRequestBody(jsonType)
        // Posts the answers; the response is not read.
        exec(authed(req("/v1/messages/${enc(id)}/answers?client=android").post(body)).build())
    }

    /**
     * Bodiless POST to /v1/messages/{id}/{action}; the id is encoded and the action is put in as
     * given.
     */
    private fun postMessage(id: String, action: String) {
        exec(authed(
            req("/v1/messages/${enc(id)}/$action?client=android").post("".toRequestBody(null)),
        ).build())
    }

    /**
     * Form-encodes a path segment, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Shared parser for the inbox, promote and detail views; id is required.
     */
    private fun parseMessageItem(o: JSONObject): MessageItem {
        // A created_at that is absent, JSON null or blank gives 0L instead of going through
        // parseRfc3339.
        val createdAt = o.optNullableString("created_at")
        return MessageItem(
            o.getString("id"),
            o.optString("kind"),
            o.optString("label"),
            o.optString("title"),
            o.optString("body"),
            o.optNullableString("cta_label"),
            o.optNullableString("cta_url"),
            o.optInt("question_count"),
            o.optString("status"),
            if (createdAt != null) parseRfc3339(createdAt) else 0L,
            o.optBoolean("seen"),
            o.optBoolean("dismissed"),
            o.optBoolean("answered"),
        )
    }

    /**
     * Every request built here carries the client header, and the path is appended directly to
     * baseUrl, so it must begin with "/".
     */
    private fun req(path: String): Request.Builder =
        Request.Builder().url(baseUrl + path).header("X-Avaje-Client", clientHeader)

    /**
     * The token is read when the call is built. With no stored token the request goes out without
     * Authorization, and the server's reply decides the outcome.
     */
    private fun authed(b: Request.Builder): Request.Builder {
        Session.tokenStore().token()?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * Runs the request and returns its JSON body (an empty object when the body is
     * blank or not JSON); a non-success status throws [ApiException].
     */
    private fun exec(request: Request, httpClient: OkHttpClient = client): JSONObject {
        // execute blocks until the response arrives or the client's timeouts end it, and use
        // closes the response afterwards.
        httpClient.newCall(request).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // A body that is not a JSON object, such as an HTML error page, leaves json null
            // instead of throwing here.
            val json = if (text.isNotBlank()) runCatching { JSONObject(text) }.getOrNull() else null
            // Error details are pulled from the JSON when there is any.
            if (!resp.isSuccessful) {
                // The error code and message are taken from the JSON when available. With no
                // usable error, the message falls back to text like "HTTP 503"; question_id and
                // the raw JSON are passed along too.
                val error = json?.optString("error") ?: ""
                val detail = json?.optString("message")?.takeIf { it.isNotBlank() }
                throw ApiException(
                    resp.code,
                    error,
                    error.ifBlank { "HTTP ${resp.code}" },
                    detail,
                    json?.optNullableString("question_id"),
                    json,
                )
            }
            // A success with an empty or non-JSON body returns an empty object, so callers that
            // use getString on it throw JSONException.
            return json ?: JSONObject()
        }
    }

    /**
     * Result of the version check; update defaults to "none", and the other fields to "" or 0 when
     * absent.
     */
    data class AppVersion(
        val update: String,
        val latestVersion: String,
        val latestBuild: Int,
        val message: String,
        val apkUrl: String,
        val apkSha256: String,
    )

    /**
     * Attribution as read from /v1/me; each nullable field is null when blank or missing.
     */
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

    /**
     * Login result; the token is what authed later attaches as a bearer header.
     */
    data class Auth(
        val token: String,
        val accountId: String,
        val isNewUser: Boolean = false,
    )

    data class Collection(
        val id: String,
        val title: String,
        val intro: String? = null,
        val noteCount: Int = 0,
        val notes: List<Note> = emptyList(),
        val updatedAt: Long = 0L,
        val published: Published? = null,
    )

    /**
     * A job reference. partialKnown tells a missing partial key apart from one that is present but
     * not an object, both of which leave partial null.
     */
    data class Created(
        val id: String,
        val status: String,
        val noteId: String? = null,
        val partial: Partial? = null,
        val partialKnown: Boolean = false,
    )

    /**
     * Minute balances and subscription state from /v1/me.
     */
    data class Entitlements(
        val planId: String, val subStatus: String,
        val monthlyIncluded: Int, val monthlyRemaining: Int, val topupRemaining: Int,
        val currentPeriodEnd: Long = 0L, val autoRenewing: Boolean = false,
        val packages: List<PackageView> = emptyList(),
        // When null, [remaining] falls back to the monthly plus top-up counts.
        val totalRemaining: Int? = null,
    ) {
        /**
         * Prefers the server's total: with totalRemaining null, monthly 30 and top-up 10 this
         * gives 40, while a totalRemaining of 25 gives 25.
         */
        val remaining: Int
            get() = totalRemaining ?: (monthlyRemaining + topupRemaining)

        // Active only while the status is "active" and the period has not ended yet.
        val isSubscriptionActive: Boolean
            get() = subStatus == "active" && currentPeriodEnd > System.currentTimeMillis()

        // Days left in the active period, rounded up to whole days.
        val remainingDays: Int?
            get() {
                // Depends on the device clock, so the value changes between calls.
                if (!isSubscriptionActive) return null
                // Milliseconds left until the period ends.
                val ms = currentPeriodEnd - System.currentTimeMillis()
                // Rounds up to whole days: 1 ms gives 1 and 86_400_001 ms gives 2; a period that
                // ended between the two clock reads gives null.
                return if (ms <= 0) null else ((ms + 86_400_000L - 1) / 86_400_000L).toInt()
            }
    }

    /**
     * Gifts waiting to be celebrated and gifts still pending a claim.
     */
    data class GiftInbox(
        val celebrate: List<GiftItem>,
        val pending: List<GiftItem>,
    )

    /**
     * Parsed /v1/me account. Optional blocks are null or empty when the server leaves them out.
     */
    data class Me(
        val phone: String,
        val status: String,
        val entitlements: Entitlements,
        val createdAt: Long = 0,
        val attribution: Attribution? = null,
        val earlyAccess: List<String> = emptyList(),
        val isTestAccount: Boolean? = null,
        val useCase: String? = null,
        val unfinishedCheckout: UnfinishedCheckout? = null,
    )

    /**
     * One answer: selected option keys plus optional free text.
     */
    data class MessageAnswer(
        val questionId: String,
        val optionKeys: List<String>,
        val text: String?,
    )

    /**
     * Unread count, items and an optional promoted message.
     */
    data class MessageInbox(
        val unread: Int,
        val items: List<MessageItem>,
        val promote: MessageItem?,
    )

    /**
     * One message with its questions and prior answers.
     */
    data class MessageDetail(
        val item: MessageItem,
        val questions: List<MessageQuestion>,
        val answers: List<MessageAnswer>,
    )

    /**
     * Both timestamps are 0L when the server sends no value.
     */
    data class GiftItem(
        val id: String,
        val senderName: String,
        val recipientName: String,
        val message: String,
        val planId: String,
        val planName: String,
        val minutes: Int,
        val claimedAt: Long,
        val packageExpiresAt: Long,
    )

    /**
     * expiresAt is 0L for a package with no expiry value.
     */
    data class PackageView(
        val kind: String,
        val planId: String?,
        val minutes: Int,
        val remaining: Int,
        val expiresAt: Long,
        val giftSenderName: String? = null,
    )

    /**
     * Referral code, share link, counters and referred accounts.
     */
    data class Referral(
        val code: String,
        val shareUrl: String,
        val joined: Int,
        val purchased: Int,
        val referrals: List<ReferralItem>,
    )

    /**
     * One referred account, with its phone already masked by the server.
     */
    data class ReferralItem(
        val phoneMasked: String,
        val status: String,
        val rewardMinutes: Int,
    )

    /**
     * How many notes and tasks a tag rename or delete touched.
     */
    data class TagChangeCount(val notes: Int, val tasks: Int)

    /**
     * A selectable option on a message question.
     */
    data class MessageOption(val key: String, val label: String)
    /**
     * One question in a message form.
     */
    data class MessageQuestion(
        val id: String,
        val text: String,
        val kind: String,
        val optional: Boolean,
        val options: List<MessageOption>,
    )
    /**
     * One inbox message; createdAt is 0L when the server sends no time.
     */
    data class MessageItem(
        val id: String,
        val kind: String,
        val label: String,
        val title: String,
        val body: String,
        val ctaLabel: String?,
        val ctaUrl: String?,
        val questionCount: Int,
        val status: String,
        val createdAt: Long,
        val seen: Boolean,
        val dismissed: Boolean,
        val answered: Boolean,
    )

    /**
     * A tag with the number of notes and tasks that carry it.
     */
    data class TagUsage(
        val name: String,
        val notes: Int,
        val tasks: Int,
    )

    /** A note template. */
    data class Template(
        val id: String,
        val name: String,
        val prompt: String,
        val isBuiltin: Boolean,
        val originBuiltinId: String? = null,
        val extractActions: Boolean = true,
        val offersJozve: Boolean = false,
        val detailLevel: String = TemplateSettings.DETAIL_STANDARD,
        val outputLanguage: String = TemplateSettings.LANG_FA,
        /** Structured output blocks; may be null. */
        val blocks: List<TemplateBlock>? = null,
        val style: String? = null,
    )

    /**
     * Only built when both ids are non-blank.
     */
    data class UnfinishedCheckout(val id: String, val productId: String)

    /**
     * The refreshed account together with whether the purchase was granted.
     */
    data class VerifyResult(val me: Me, val granted: Boolean)

    /** Templates plus default / preferred ids and block presets. */
    data class TemplatesResult(
        val templates: List<Template>,
        val defaultTemplateId: String?,
        val preferredTemplateId: String? = null,
        val blockPresets: List<BlockPreset> = emptyList(),
    )

    /** Result of a transcribe job. */
    data class Transcription(
        val status: String,
        val text: String?,
        val error: String?,
    )
}

/** The string at [key]; null when it is absent, JSON null or blank. */
private fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/** Content type of an uploaded take from its file extension; an unknown one goes as .m4a. */
private fun mediaTypeForName(name: String): MediaType =
    when (name.substringAfterLast('.', "").lowercase()) {
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "ogg", "oga", "opus" -> "audio/ogg"
        "webm" -> "audio/webm"
        "aac" -> "audio/aac"
        "flac" -> "audio/flac"
        "amr" -> "audio/amr"
        else -> "audio/mp4"
    }.toMediaType()

// Presigned bucket PUTs carry no app headers or tracing, and, like uploads, have no overall
// deadline: only a zero-progress stall at the I/O layer ends them.
private fun bucketHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .writeTimeout(60, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()
