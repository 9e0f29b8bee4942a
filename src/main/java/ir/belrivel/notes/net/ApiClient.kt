package ir.belrivel.notes.net

import io.sentry.okhttp.SentryOkHttpInterceptor
import ir.belrivel.notes.data.OnboardingProfile
import ir.belrivel.notes.upload.UploadCaps
import ir.belrivel.notes.util.parseRfc3339
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ApiClient(private val baseUrl: String = BackendConfig.BASE_URL) {

    /** Allowed detail levels and output languages, with their defaults. */
    companion object TemplateSettings {
        const val DETAIL_COMPACT = "compact"
        const val DETAIL_STANDARD = "standard"
        const val DETAIL_FULL = "full"
        const val LANG_FA = "fa"
        const val LANG_EN = "en"
        const val LANG_AUTO = "auto"

        fun detailLevelOrDefault(v: String?): String =
            if (v == DETAIL_COMPACT || v == DETAIL_FULL) v else DETAIL_STANDARD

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

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun requestOtp(phone: String, channel: String) {
        val body = JSONObject().put("phone", phone).put("platform", "android").put("channel", channel).toString()
            .toRequestBody(jsonType)
        exec(req("/v1/auth/request-otp").post(body).build())
    }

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
        val body = JSONObject().put("phone", phone).put("code", code).put("platform", platform)
            .put("install_source", installSource).apply {
                if (!installFlavor.isNullOrBlank()) put("install_flavor", installFlavor)
                if (!referralCode.isNullOrBlank()) put("referral_code", referralCode)
                if (onboarding != null && !onboarding.isEmpty()) {
                    put("onboarding", onboarding.toJson())
                }
            }
            .toString()
            .toRequestBody(jsonType)
        return exec(req("/v1/auth/verify-otp").post(body).build()).let {
            Auth(it.getString("token"), it.getString("account_id"), it.optBoolean("is_new_user", false))
        }
    }

    fun me(): Me = exec(authed(req("/v1/me").get()).build()).let {
        UploadCaps.update(it.optJSONObject("upload"))
        parseMe(it)
    }

    fun getReferral(): Referral {
        return exec(authed(req("/v1/me/referral").get()).build()).let {
        val arr = it.optJSONArray("referrals") ?: org.json.JSONArray()
        Referral(it.optString("code"), it.optString("share_url"), it.optInt("joined"), it.optInt("purchased"),
            (0 until arr.length()).map { i -> arr.getJSONObject(i).let { r -> ReferralItem(r.optString("phone_masked"), r.optString("status"), r.optInt("reward_minutes")) } })
        }
    }

    fun verifyPurchase(provider: String, productId: String, purchaseToken: String, kind: String): VerifyResult {
        val body = JSONObject().put("provider", provider).put("product_id", productId)
            .put("purchase_token", purchaseToken).put("kind", kind).toString()
            .toRequestBody(jsonType)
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
        val body = JSONObject().put("product_id", productId).put("platform", "android")
            .toString().toRequestBody(jsonType)
        return exec(authed(req("/v1/payments/web/create")).post(body).build())
            .getString("redirect_url")
    }

    /**
     * The web-package catalog route (unauthenticated). Returns product_id → server toman price.
     */
    fun webCatalog(): Map<String, Int> {
        val arr = exec(req("/v1/payments/catalog").get().build()).getJSONArray("items")
        val out = mutableMapOf<String, Int>()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            out[it.getString("product_id")] = it.getInt("price_toman")
        }
        return out
    }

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
                    status = e.optString("subscription_status"),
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
                    val productId = c.optString("product_id")
                    if (id.isNotBlank() && productId.isNotBlank()) UnfinishedCheckout(id, productId) else null
                },
            )
        }

    /** Test hook: exposes [parseMe] to unit tests. */
    internal fun parseMeForTest(o: JSONObject): Me = parseMe(o)

    private fun parseStringArray(a: org.json.JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }

    private fun parsePackages(a: org.json.JSONArray?): List<PackageView> {
        if (a == null) return emptyList()
        val out = mutableListOf<PackageView>()
        for (i in 0 until a.length()) {
            val p = a.optJSONObject(i) ?: continue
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
        if (o == null) return null
        val acq = o.optJSONObject("acquisition")
        val cur = o.optJSONObject("current")
        return Attribution(
            adid = o.optString("adid"),
            installNetwork = acq?.optNullableString("network"),
            installCampaign = acq?.optNullableString("campaign"),
            clickNetwork = cur?.optNullableString("network"),
            clickCampaign = cur?.optNullableString("campaign"),
            clickAdgroup = cur?.optNullableString("adgroup"),
            clickCreative = cur?.optNullableString("creative"),
            retargeted = o.optBoolean("is_retargeted"),
        )
    }

    /** Posts attribution fields to the backend; blank values are left out. */
    @Throws(JSONException::class)
    fun postAttribution(fields: Map<String, String>) {
        val body = JSONObject()
        fields.forEach { (k, v) -> if (v.isNotBlank()) body.put(k, v) }
        exec(authed(req("/v1/attribution").post(body.toString().toRequestBody(jsonType))).build())
    }

    // Records the user's interest in a feature.
    fun postFeatureInterest(feature: String) {
        val body = JSONObject().put("feature", feature).toString()
        exec(authed(req("/v1/feature-interest").post(body.toRequestBody(jsonType))).build())
    }

    /** Dismisses the pending unfinished checkout with the given [id]. */
    @Throws(JSONException::class)
    fun dismissUnfinishedCheckout(id: String) {
        val body = JSONObject().put("id", id).toString()
        exec(authed(req("/v1/me/unfinished-checkout/dismiss").post(body.toRequestBody(jsonType))).build())
    }

    // The signed-in user's gift inbox.
    fun giftInbox(): GiftInbox {
        val o = exec(authed(req("/v1/gifts/inbox").get()).build())
        return parseGiftInbox(o)
    }

    // Marks the gift as celebrated on the backend.
    fun markGiftCelebrated(id: String) {
        exec(authed(req("/v1/gifts/$id/celebrated").post("".toRequestBody(null))).build())
    }

    // Claims a pending gift and returns the resulting gift item.
    fun claimPendingGift(id: String): GiftItem {
        val o = exec(authed(req("/v1/gifts/$id/claim-pending").post("".toRequestBody(null))).build())
        return parseGiftItem(o)
    }

    private fun parseGiftItem(o: JSONObject) =
        GiftItem(
            id = o.getString("id"),
            senderName = o.optString("sender_name"),
            recipientName = o.optString("recipient_name"),
            message = o.optString("message"),
            planId = o.optString("plan_id"),
            planName = o.optString("plan_name"),
            minutes = o.optInt("minutes"),
            createdAt = if (o.isNull("claimed_at")) 0L else parseRfc3339(o.optString("claimed_at")),
            packageExpiresAt = if (o.isNull("package_expires_at")) 0L else parseRfc3339(o.optString("package_expires_at")),
        )

}
