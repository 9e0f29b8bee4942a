// STAND-IN for the backend's accounts side: sign-in codes (a stand-in for the SMS service: codes are
// printed on this console), tokens, entitlements, referrals, web payments (unpaid unless a test marks
// them paid), gifts, messages and surveys, and the app version. State is in memory.
package ir.belrivel.notes.stubs

import ir.belrivel.notes.billing.StoreCatalog
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

private val w: World get() = StandInServer.world
private val NULL = JSONObject.NULL
private const val DAY = 86_400_000L
private const val SIGNUP_MINUTES = 30
private const val REFERRAL_REWARD = 15
private val catalog get() = StoreCatalog.plans + StoreCatalog.packs
private val random = SecureRandom()

class Pkg(val kind: String, val planId: String?, val minutes: Int, var remaining: Int, val expiresAt: Long?, val sender: String? = null) {
    val active get() = expiresAt == null || expiresAt > now()
    fun json() = JSONObject().put("kind", kind).put("plan_id", planId ?: NULL).put("minutes", minutes)
        .put("remaining", remaining).put("expires_at", rfc(expiresAt)).put("gift_sender_name", sender ?: NULL)
}

class Account(val id: String, val phone: String, val signup: JSONObject, val code: String) {
    val createdAt = now()
    val packages = mutableListOf(Pkg("grant", null, SIGNUP_MINUTES, SIGNUP_MINUTES, null))
    val earlyAccess = linkedSetOf<String>()
    val interests = linkedSetOf<String>()
    val pushTokens = linkedSetOf<String>()
    val dismissedCheckouts = hashSetOf<String>()
    var attribution: JSONObject? = null
    var referredBy: String? = null
    var preferredTemplate: String? = null

    private val plans get() = packages.filter { it.kind == "plan" && it.active }
    val planId get() = plans.maxByOrNull { it.expiresAt ?: 0 }?.planId
    val remaining get() = packages.filter { it.active }.sumOf { it.remaining }

    /** Takes [minutes] from the active packages, the soonest to expire first. */
    fun charge(minutes: Int) {
        var left = minutes
        for (p in packages.filter { it.active }.sortedBy { it.expiresAt ?: Long.MAX_VALUE }) {
            val take = minOf(left, p.remaining)
            p.remaining -= take
            left -= take
        }
    }

    fun me(): JSONObject {
        val plan = plans.maxByOrNull { it.expiresAt ?: 0 }
        val e = JSONObject().put("plan_id", plan?.planId ?: "free")
            .put("subscription_status", if (plan != null) "active" else "none")
            .put("monthly_included_minutes", plans.sumOf { it.minutes })
            .put("monthly_remaining_minutes", plans.sumOf { it.remaining })
            .put("topup_remaining_minutes", packages.filter { it.active && it.kind != "plan" }.sumOf { it.remaining })
            .put("current_period_end", rfc(plan?.expiresAt)).put("auto_renewing", false)
            .put("packages", packages.json { it.json() }).put("total_remaining_minutes", remaining)
        val checkout = w.payments.values.lastOrNull { it.accountId == id && !it.paid && it.id !in dismissedCheckouts }
        return JSONObject().put("phone", phone).put("status", "active").put("created_at", rfc(createdAt))
            .put("entitlements", e).put("attribution", attribution ?: NULL).put("early_access", JSONArray(earlyAccess))
            .put("is_test_account", false)
            .put("use_case", signup.optJSONObject("onboarding")?.optNullable("use_case") ?: NULL)
            .put("unfinished_checkout", checkout?.let { JSONObject().put("id", it.id).put("product_id", it.productId) } ?: NULL)
            .put("upload", JSONObject().put("direct", true).put("max_bytes", MAX_BYTES).put("legacy_max_bytes", LEGACY_MAX_BYTES)
                .put("max_minutes", MAX_MINUTES).put("partial_min_minutes", PARTIAL_MIN_MINUTES))
    }
}

class Payment(val id: String, val accountId: String, val productId: String, var paid: Boolean = false)

class Gift(val id: String, val phone: String, val j: JSONObject, val planId: String?, val minutes: Int) {
    var claimedAt: Long? = null
    var expiresAt: Long? = null
    var celebrated = false
    fun json() = JSONObject().put("id", id).put("sender_name", j.optString("sender_name"))
        .put("recipient_name", j.optString("recipient_name")).put("message", j.optString("message"))
        .apply { planId?.let { put("plan_id", it) } }
        .put("plan_name", planId?.let { id -> catalog.firstOrNull { it.planId == id }?.title } ?: "").put("minutes", minutes)
        .put("claimed_at", rfc(claimedAt)).put("package_expires_at", rfc(expiresAt))

    /** Grants the gift's package to [a]: a plan for 30 days, or minutes that don't expire. */
    fun apply(a: Account) {
        expiresAt = planId?.let { now() + 30 * DAY }
        a.packages += Pkg(if (planId != null) "plan" else "topup", planId, minutes, minutes, expiresAt, j.optString("sender_name"))
        claimedAt = now()
    }
}

class Message(val id: String, val j: JSONObject) {
    val createdAt = now()
    val questions = j.optJSONArray("questions").objects()
    val seen = hashSetOf<String>()
    val dismissed = hashSetOf<String>()
    val promoted = hashSetOf<String>()
    val answers = HashMap<String, JSONArray>()
    val kind get() = j.optString("kind")
    val active get() = j.optString("status", "active") == "active"

    fun item(a: Account) = JSONObject().put("id", id).put("kind", kind).put("label", j.optString("label"))
        .put("title", j.optString("title")).put("body", j.optString("body"))
        .put("cta_label", j.optNullable("cta_label") ?: NULL).put("cta_url", j.optNullable("cta_url") ?: NULL)
        .put("question_count", questions.size).put("status", if (active) "active" else "closed")
        .put("created_at", rfc(createdAt)).put("seen", a.id in seen).put("dismissed", a.id in dismissed)
        .put("answered", a.id in answers)

    /** Every required question answered, each answer fitting its question's kind and options. */
    fun check(given: List<JSONObject>) {
        val byId = given.associateBy { it.optString("question_id") }
        byId.keys.firstOrNull { k -> questions.none { it.optString("id") == k } }?.let { bad(it, "no such question") }
        for (q in questions) {
            val qid = q.optString("id")
            val a = byId[qid]
            if (a == null) {
                if (!q.optBoolean("optional")) bad(qid, "this question needs an answer")
                continue
            }
            val keys = a.optJSONArray("option_keys").strings()
            val allowed = q.optJSONArray("options").objects().map { it.optString("key") }
            when (q.optString("kind")) {
                "single" -> if (keys.size != 1 || keys[0] !in allowed) bad(qid, "pick one of the options")
                "multi" -> if (keys.isEmpty() || !allowed.containsAll(keys)) bad(qid, "pick from the options")
                else -> if (a.optString("text").isBlank()) bad(qid, "write an answer")
            }
        }
    }

    private fun bad(qid: String, message: String): Nothing =
        throw Fail(422, "invalid_answer", message, JSONObject().put("question_id", qid))
}

private fun grantPayment(p: Payment) {
    val a = w.accounts.getValue(p.accountId)
    val product = catalog.first { it.sku == p.productId }
    val firstPaid = w.payments.values.none { it.accountId == a.id && it.paid }
    p.paid = true
    a.packages += if (product.kind == "planpack") Pkg("plan", product.planId, product.minutes, product.minutes, now() + 30 * DAY)
        else Pkg("topup", null, product.minutes, product.minutes, null)
    // The referrer is rewarded once, on the referred account's first paid purchase.
    if (firstPaid) a.referredBy?.let { w.accounts[it]?.packages?.add(Pkg("topup", null, REFERRAL_REWARD, REFERRAL_REWARD, null)) }
}

private fun page(title: String, body: String) =
    Reply(200, "<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1>$body", "text/html; charset=utf-8")

private fun message(c: Call): Message =
    w.messages[c.params[0]]?.takeIf { it.j.optNullable("phone").let { p -> p == null || p == c.account.phone } }
        ?: throw Fail(404, "not_found", "no such message")

private fun gift(c: Call): Gift = w.gifts[c.params[0]] ?: throw Fail(404, "not_found", "no such gift")

internal fun accountRoutes(): List<Route> = Routes().apply {
    // ── Sign-in ──
    on("POST", "/v1/auth/request-otp") { c ->
        val phone = c.json.optString("phone").trim()
        need(phone.matches(Regex("\\+?[0-9]{10,14}")), 400, "invalid_phone", "enter a mobile number")
        val code = (100000 + random.nextInt(900000)).toString()
        w.otps[phone] = code to now() + 5 * 60_000
        println("[stand-in] sign-in code for $phone via ${c.json.optString("channel", "sms")}: $code")
        null
    }
    on("POST", "/v1/auth/verify-otp") { c ->
        val j = c.json
        val phone = j.optString("phone").trim()
        val sent = w.otps[phone]
        need(sent != null && sent.first == j.optString("code").trim() && sent.second > now(), 401, "invalid_code", "the code is wrong or expired")
        w.otps.remove(phone)
        val old = w.accounts.values.firstOrNull { it.phone == phone }
        val a = old ?: w.id("acc").let { id ->
            Account(id, phone, JSONObject(j.toString()).apply { remove("code") }, "R" + id.substringAfter('_') + token().take(4).uppercase())
                .also { it.referredBy = w.accounts.values.firstOrNull { r -> r.code.equals(j.optString("referral_code").trim(), true) }?.id }
                .also { w.accounts[id] = it }
        }
        val t = token()
        w.tokens[t] = a.id
        JSONObject().put("token", t).put("account_id", a.id).put("is_new_user", old == null)
    }
    on("POST", "/v1/auth/logout") { c -> w.tokens.remove(c.headers["authorization"]?.removePrefix("Bearer ")?.trim()); null }

    // ── Account ──
    on("GET", "/v1/me") { it.account.me() }
    on("GET", "/v1/me/referral") { c ->
        val a = c.account
        val joined = w.accounts.values.filter { it.referredBy == a.id }
        val bought = joined.filter { r -> w.payments.values.any { it.accountId == r.id && it.paid } }
        JSONObject().put("code", a.code).put("share_url", c.base + "r/" + a.code).put("joined", joined.size).put("purchased", bought.size)
            .put("referrals", joined.json { r ->
                JSONObject().put("phone_masked", r.phone.take(4) + "***" + r.phone.takeLast(3))
                    .put("status", if (r in bought) "rewarded" else "joined").put("reward_minutes", if (r in bought) REFERRAL_REWARD else 0)
            })
    }
    on("POST", "/v1/me/unfinished-checkout/dismiss") { c -> c.account.dismissedCheckouts += c.json.optString("id"); null }
    on("POST", "/v1/attribution") { c ->
        c.account.attribution = JSONObject().put("adid", c.json.optString("adid")).put("source", c.json.optString("source"))
            .put("acquisition", JSONObject()).put("current", JSONObject()).put("is_retargeted", false)
        null
    }
    on("POST", "/v1/feature-interest") { c ->
        val f = c.json.optString("feature").trim()
        need(f.isNotEmpty(), 400, "invalid_feature", "feature is required")
        c.account.interests += f
        // Joining a feature's waitlist puts it on the account's early-access list, which /v1/me reports.
        c.account.earlyAccess += f
        null
    }
    on("POST", "/v1/push/subscribe") { c ->
        val t = c.json.optString("token")
        need(t.isNotBlank(), 400, "invalid_token", "token is required")
        c.account.pushTokens += t
        null
    }
    on("DELETE", "/v1/push/subscribe") { c -> c.account.pushTokens.clear(); null }

    // ── Payments: nothing is ever paid here unless a test calls /stub/payments/{id}/paid ──
    on("GET", "/v1/payments/catalog") {
        JSONObject().put("items", catalog.json { JSONObject().put("product_id", it.sku).put("price_toman", it.priceToman) })
    }
    on("POST", "/v1/payments/web/create") { c ->
        val a = c.account
        val p = catalog.firstOrNull { it.sku == c.json.optString("product_id") } ?: throw Fail(400, "unknown_product", "no such product")
        need(p.kind != "planpack" || a.planId != p.planId, 409, "plan_repurchase_blocked", "this plan is already active")
        val pay = Payment(w.id("pay"), a.id, p.sku).also { w.payments[it.id] = it }
        JSONObject().put("redirect_url", c.base + "pay/" + pay.id)
    }
    on("GET", "/pay/{}") { c ->
        val p = w.payments[c.params[0]] ?: throw Fail(404, "not_found", "no such payment")
        val status = if (p.paid) "success" else "cancelled"
        page("Stand-in payment page", "<p>No real payment happens here. This payment is ${if (p.paid) "paid" else "unpaid"}.</p>" +
            "<a href=\"avaje://payment?status=$status&product=${p.productId}&ref_id=${p.id}\">Back to the app</a>")
    }
    on("POST", "/v1/purchases/verify") { throw Fail(400, "verification_unavailable", "store purchases can't be verified here") }

    // ── App version ──
    on("GET", "/v1/app/version") { w.version }
    // Stand-in for the host of the update files: the "APK" of build N is the text below.
    on("GET", "/downloads/avaje-{}.apk") { c -> Reply(200, "stand-in apk, build ${c.params[0]}", "application/vnd.android.package-archive") }

    // ── Gifts ──
    on("GET", "/v1/gifts/inbox") { c ->
        val mine = w.gifts.values.filter { it.phone == c.account.phone }
        JSONObject().put("celebrate", mine.filter { it.claimedAt != null && !it.celebrated }.json { it.json() })
            .put("pending", mine.filter { it.claimedAt == null }.json { it.json() })
    }
    on("POST", "/v1/gifts/{}/celebrated") { c ->
        val g = gift(c)
        need(g.phone == c.account.phone, 404, "not_found", "no such gift")
        g.celebrated = true
        null
    }
    on("POST", "/v1/gifts/{}/claim-pending") { c ->
        val a = c.account
        val g = gift(c)
        need(g.phone == a.phone, 403, "wrong_recipient", "this gift is for another number")
        need(g.claimedAt == null, 409, "already_claimed", "this gift was already claimed")
        g.apply(a)
        g.json()
    }

    // ── Messages and surveys ──
    on("GET", "/v1/messages") { c ->
        val a = c.account
        val mine = w.messages.values.filter { it.j.optNullable("phone").let { p -> p == null || p == a.phone } }.reversed()
        val promote = mine.firstOrNull {
            it.j.optBoolean("promote") && it.active && a.id !in it.promoted && a.id !in it.dismissed && a.id !in it.answers
        }
        JSONObject().put("unread", mine.count { a.id !in it.seen && a.id !in it.dismissed })
            .put("items", mine.json { it.item(a) }).put("promote", promote?.item(a) ?: NULL)
    }
    on("GET", "/v1/messages/{}") { c ->
        val m = message(c)
        m.item(c.account).put("questions", JSONArray(m.questions)).put("answers", m.answers[c.account.id] ?: JSONArray())
    }
    for (mark in listOf("seen", "dismissed", "promoted")) on("POST", "/v1/messages/{}/$mark") { c ->
        val m = message(c)
        (when (mark) { "seen" -> m.seen; "dismissed" -> m.dismissed; else -> m.promoted }).add(c.account.id)
        null
    }
    on("POST", "/v1/messages/{}/answers") { c ->
        val m = message(c)
        need(m.kind == "survey", 400, "not_a_survey", "only surveys take answers")
        need(m.active, 409, "closed", "this survey is closed")
        need(c.account.id !in m.answers, 409, "already_answered", "already answered")
        val given = c.json.optJSONArray("answers")
        m.check(given.objects())
        m.answers[c.account.id] = given
        m.seen += c.account.id
        null
    }

    // ── Stand-in-only calls (the app never calls /stub/) ──
    on("GET", "/stub/otp") { c -> JSONObject().put("code", w.otps[c.query["phone"]]?.first ?: NULL) }
    on("POST", "/stub/reset") { StandInServer.reset(); null }
    on("POST", "/stub/app-version") { c ->
        need(c.json.optString("update") in setOf("none", "soft", "force"), 400, "invalid_update", "update is none, soft or force")
        w.version = c.json
        w.version
    }
    on("POST", "/stub/payments/{}/paid") { c ->
        val p = w.payments[c.params[0]] ?: throw Fail(404, "not_found", "no such payment")
        need(!p.paid, 409, "already_paid", "already paid")
        grantPayment(p)
        JSONObject().put("status", "paid")
    }
    on("POST", "/stub/gifts") { c ->
        val j = c.json
        val plan = j.optNullable("plan_id")?.let { id -> StoreCatalog.plans.firstOrNull { it.planId == id } ?: throw Fail(400, "unknown_plan", "no such plan") }
        val minutes = j.optInt("minutes", plan?.minutes ?: 0)
        need(minutes > 0, 400, "invalid_minutes", "a gift needs minutes or a plan")
        val g = Gift(w.id("gift"), j.optString("phone").trim(), j, plan?.planId, minutes).also { w.gifts[it.id] = it }
        // A number that already has an account gets the gift at once (to celebrate); others claim it later.
        w.accounts.values.firstOrNull { it.phone == g.phone }?.let { g.apply(it) }
        g.json()
    }
    on("POST", "/stub/messages") { c ->
        need(c.json.optString("kind") in setOf("announcement", "survey"), 400, "invalid_kind", "kind is announcement or survey")
        Message(w.id("msg"), c.json).also { w.messages[it.id] = it }.let { JSONObject().put("id", it.id) }
    }
    on("POST", "/stub/early-access") { c ->
        val a = w.accounts.values.firstOrNull { it.phone == c.json.optString("phone") } ?: throw Fail(404, "not_found", "no such account")
        a.earlyAccess += c.json.optString("feature")
        a.me()
    }
}.list
