package ir.belrivel.notes.analytics

import com.posthog.PostHog
import ir.belrivel.notes.data.TemplateSavedEvent

/**
 * Thin analytics facade over PostHog.
 *
 * Privacy: never pass transcripts, audio, recording ids, usernames, promo codes,
 * or any free-text user content. Only the small enums/ints/bools defined here.
 */
object PostHogAnalytics {

    // ── Super properties + identity (set once at boot / post-login) ──────────

    /** Register cross-event constants. Idempotent. */
    fun registerSuperProps(platform: String, surface: String, clientVersion: String, store: String) {
        PostHog.register("platform", platform)
        PostHog.register("surface", surface)
        PostHog.register("client_version", clientVersion)
        PostHog.register("store", store)
        // This sets is_authenticated back to false. If this runs after identify, later events are
        // marked unauthenticated until identify runs again, so call it at boot before any
        // identify.
        PostHog.register("is_authenticated", false)
    }

    /** Identify the user and mark the session as authenticated. */
    fun identify(userId: String, personProps: Map<String, Any> = emptyMap()) {
        PostHog.identify(userId, personProps)
        // This is registered after identify, so events captured from here on carry true. Events
        // captured before this line still carry whatever value was registered earlier.
        PostHog.register("is_authenticated", true)
    }

    /** Update person properties on the current distinct id. */
    fun setPersonProps(props: Map<String, Any>) {
        // This re-identifies with whatever distinct id is current at call time. Props set before
        // identify attach to that earlier id, not to the user passed to identify later.
        PostHog.identify(
            com.posthog.PostHog.distinctId(), props
        )
    }

    /** Reset on logout so the next login isn't merged into the old person. */
    fun reset() {
        // Reset runs first so the next identify starts from a new id instead of merging into the
        // logged-out person.
        PostHog.reset()
        // This is re-registered after reset so events after logout report false rather than the
        // stale true from identify.
        PostHog.register("is_authenticated", false)
    }

    // ── Activation ───────────────────────────────────────────────────────────

    fun loginStarted(otpChannel: String) = capture(
        "login_started", mapOf("otp_channel" to otpChannel)
    )

    /**
     * This is a flag only, so new and returning logins share one event name.
     */
    fun loginCompleted(isNewUser: Boolean) = capture(
        "login_completed", mapOf("is_new_user" to isNewUser)
    )

    /**
     * The index is sent as given, so counting must match onboardingSkipped for the two to compare.
     */
    fun onboardingCompleted(lastStepIndex: Int) = capture(
        "onboarding_completed", mapOf("last_step_index" to lastStepIndex)
    )

    /**
     * This uses the same last_step_index key as onboardingCompleted, so drop-off points line up.
     */
    fun onboardingSkipped(lastStepIndex: Int) = capture(
        "onboarding_skipped", mapOf("last_step_index" to lastStepIndex)
    )

    /** A login call-to-action tapped on an onboarding screen. */
    fun onboardingLoginTapped(screen: String, index: Int) = capture(
        "onboarding_login_tapped", mapOf("screen" to screen, "index" to index)
    )

    // ── Onboarding personalization questions ─────────────────────────────────
    // The work profile is captured as has_* booleans, never the typed strings.

    fun onboardingScreenViewed(screen: String, index: Int) = capture(
        "onboarding_screen_viewed", mapOf("screen" to screen, "index" to index)
    )

    /**
     * The value should be one of the fixed choices, not free text typed by the user.
     */
    fun onboardingUseCaseSelected(value: String) = capture(
        "onboarding_use_case_selected", mapOf("value" to value)
    )

    /**
     * Only presence is sent. An empty role or company should be passed as false.
     */
    fun onboardingWorkProfileSubmitted(hasRole: Boolean, hasCompany: Boolean) = capture(
        "onboarding_work_profile_submitted",
        mapOf("has_role" to hasRole, "has_company" to hasCompany),
    )

    /**
     * The value should be one of the fixed choices, not free text.
     */
    fun onboardingFoundViaSelected(value: String) = capture(
        "onboarding_found_via_selected", mapOf("value" to value)
    )

    /**
     * Only the screen name is sent, never any partial answer.
     */
    fun onboardingQuestionSkipped(screen: String) = capture(
        "onboarding_question_skipped", mapOf("screen" to screen)
    )

    // ── Inbox / proactive messages ───────────────────────────────────────────
    // Only the `kind` tag is sent, never message or template ids.

    fun messageOpened(kind: String) = capture(
        "message_opened", mapOf("kind" to kind)
    )

    /**
     * Only the kind tag is sent, as with opened and dismissed.
     */
    fun messagePromoted(kind: String) = capture(
        "message_promoted", mapOf("kind" to kind)
    )

    /**
     * Unlike the other message events, this sends no kind, only how many questions were answered.
     */
    fun messageAnswered(questionCount: Int) = capture(
        "message_answered", mapOf("question_count" to questionCount)
    )

    /**
     * Only the kind tag is sent, so dismissals can be counted per kind but not per message.
     */
    fun messageDismissed(kind: String) = capture(
        "message_dismissed", mapOf("kind" to kind)
    )

    /** The affirmative CTA on a message was tapped. Carries no properties. */
    fun messageCtaClicked() = capture("message_cta_clicked")

    // ── Capture & recording ──────────────────────────────────────────────────

    fun captureSheetOpened(target: String) = capture(
        "capture_sheet_opened", mapOf("target" to target)
    )

    /**
     * method here uses the same key as noteCreated, so starts and created notes can be matched per
     * method.
     */
    fun captureStarted(method: String) = capture(
        "capture_started", mapOf("method" to method)
    )

    /**
     * This sends no event properties. Only registered super properties go with it.
     */
    fun recordingStarted() = capture("recording_started")

    /**
     * The duration is sent raw in seconds and is not bucketed, unlike the wait-time bucket on
     * note_ready.
     */
    fun recordingStopped(durationSec: Long) = capture(
        "recording_stopped", mapOf("duration_sec" to durationSec)
    )

    /** A recording failure on the capture path. */
    fun recordFailed(reason: String) = capture(
        "record_failed", mapOf("reason" to reason)
    )

    /** A video was rescued into a lighter audio track. */
    fun videoAudioRescued(durationSec: Long, audioMb: Long, compressSec: Long) = capture(
        "video_audio_rescued",
        mapOf("duration_sec" to durationSec, "audio_mb" to audioMb, "compress_sec" to compressSec),
    )

    // ── Note lifecycle ───────────────────────────────────────────────────────

    fun noteCreated(method: String, durationSec: Long) = capture(
        "note_created", mapOf("method" to method, "duration_sec" to durationSec)
    )

    /** The post-transcription review was discarded. */
    fun reviewDiscarded(reason: String, method: String, durationSec: Long) = capture(
        "review_discarded",
        mapOf("reason" to reason, "method" to method, "duration_sec" to durationSec),
    )

    /** A transcription finished. All content is a size or a bucket. */
    fun noteReady(
        hadSpeech: Boolean,
        numSpeakers: Int,
        charCountBucket: String,
        waitSecBucket: String,
    ) = capture(
        "note_ready",
        mapOf(
            "had_speech" to hadSpeech,
            "num_speakers" to numSpeakers,
            "char_count_bucket" to charCountBucket,
            "wait_sec_bucket" to waitSecBucket,
        ),
    )

    /**
     * This carries no properties. had_speech on note_ready records the same condition alongside
     * sizes.
     */
    fun noteEmptyNoSpeech() = capture("note_empty_no_speech")

    fun noteFailed(reason: String) = capture(
        "note_failed", mapOf("reason" to reason)
    )

    /**
     * This carries no properties. is_authenticated from the super properties tells logged-in opens
     * apart from logged-out ones.
     */
    fun appOpened() = capture("app_opened")

    fun libraryViewed(noteCountBucket: String) = capture(
        "library_viewed", mapOf("note_count_bucket" to noteCountBucket)
    )

    // ── VPN hint ─────────────────────────────────────────────────────────────

    /** The VPN hint appeared (surface = "android"). */
    fun vpnHintShown() = capture("vpn_hint_shown", mapOf("surface" to "android"))

    /** The user dismissed the VPN hint. */
    fun vpnHintDismissed() = capture("vpn_hint_dismissed", mapOf("surface" to "android"))

    // ── Freemium gate (out-of-minutes / paywall) ─────────────────────────────
    // Payloads are assembled by the `*Props` helpers below.

    /** The out-of-minutes gate was presented. Null [remaining]/[shortfall] are left out of the payload. */
    fun outOfMinutesSeen(
        remaining: Int?,
        shortfall: Int?,
        grantMinutes: Int,
        onGrantOnly: Boolean,
        copyVariant: String,
    ) = capture(
        "out_of_minutes_seen",
        outOfMinutesProps(remaining, shortfall, grantMinutes, onGrantOnly, copyVariant),
    )

    /** A partial note became ready. */
    fun partialNoteReady(coveredMinutes: Int, sourceMinutes: Int, copyVariant: String) = capture(
        "partial_note_ready", partialNoteReadyProps(coveredMinutes, sourceMinutes, copyVariant)
    )

    /** The "continue the rest" button on a partial note was tapped. */
    fun partialContinueTapped(remainingMinutes: Int, hasBalance: Boolean, tailOnDevice: Boolean) = capture(
        "partial_continue_tapped",
        partialContinueTappedProps(remainingMinutes, hasBalance, tailOnDevice),
    )

    /**
     * This carries no properties, so it can be tied to partial_continue_tapped only by order and
     * person, not by any shared field.
     */
    fun partialContinueCompleted() = capture("partial_continue_completed")

    // ── Warn-before-spend ────────────────────────────────────────────────────

    /** A warn-before-spend prompt was shown for a file. */
    fun balanceWarningShown(p: BalanceWarningProps) = capture(
        "balance_warning_shown", balanceWarningProps(p)
    )

    /** The user's choice on the warn-before-spend prompt. */
    fun balanceWarningChoice(p: BalanceWarningProps, choice: String) = capture(
        "balance_warning_choice", balanceWarningProps(p) + ("choice" to choice)
    )

    // ── Paywall ──────────────────────────────────────────────────────────────

    fun paywallViewed(source: String, state: String, copyVariant: String? = null) = capture(
        "paywall_viewed", paywallViewedProps(source, state, copyVariant)
    )

    /** The user highlighted a plan. */
    fun planSelected(sku: String, priceToman: Long) = capture(
        "plan_selected", mapOf("sku" to sku, "price_toman" to priceToman)
    )

    /**
     * This sets an event-level "platform" of "android" under the same key as the platform super
     * property registered at boot.
     */
    fun checkoutStarted(channel: String, sku: String) = capture(
        "checkout_started", mapOf("channel" to channel, "platform" to "android", "sku" to sku)
    )

    /**
     * Revenue is sent under revenue_irr, while planSelected sends price_toman. The two carry
     * different unit names, so compare them only after converting.
     */
    fun purchaseCompleted(sku: String, plan: String, revenueIrr: Long, channel: String, isFirstPurchase: Boolean) = capture(
        "purchase_completed",
        mapOf("sku" to sku, "plan" to plan, "revenue_irr" to revenueIrr, "channel" to channel, "is_first_purchase" to isFirstPurchase),
    )

    /** [sku] is included only when known. */
    fun purchaseFailed(reason: String, channel: String, sku: String? = null) = capture(
        "purchase_failed", buildMap {
            put("reason", reason)
            put("channel", channel)
            // When sku is unknown, the key is absent rather than empty, so failures without a sku
            // never group under a blank value.
            if (sku != null) put("sku", sku)
        },
    )

    /**
     * This carries no properties, so which plan was blocked is not recorded.
     */
    fun planRepurchaseBlocked() = capture("plan_repurchase_blocked")

    // ── Large-file upload ────────────────────────────────────────────────────

    /** A single upload finished. */
    fun uploadCompleted(path: String, resumedParts: Int, sizeMb: Int, runs: Int) = capture(
        "upload_completed",
        mapOf("path" to path, "resumed_parts" to resumedParts, "size_mb" to sizeMb, "runs" to runs),
    )

    /** A direct upload fell back to another path. */
    fun directUploadFallback(reason: String, overLegacyCap: Boolean, sizeMb: Int, network: String) = capture(
        "direct_upload_fallback",
        mapOf("reason" to reason, "over_legacy_cap" to overLegacyCap, "size_mb" to sizeMb, "network" to network),
    )

    // ── Recovery ─────────────────────────────────────────────────────────────

    /** A pending/failed payment was reconciled. */
    fun purchaseRecovered(channel: String, sku: String, trigger: String) = capture(
        "purchase_recovered", mapOf("channel" to channel, "sku" to sku, "trigger" to trigger)
    )

    // ── Note viewed / shared / engagement ────────────────────────────────────

    /** A note's content sheet was opened. */
    fun noteOpened(noteId: String, status: String) = capture(
        "note_opened", mapOf("status" to status)
    )

    /** Never note text or a recipient. */
    fun noteShared(action: String) = capture(
        "note_shared", mapOf("action" to action)
    )

    /** The note's text was copied. */
    fun noteCopied(scope: String) = capture(
        "note_copied", mapOf("scope" to scope)
    )

    /** The user edited a note field. */
    fun noteEdited(field: String) = capture(
        "note_edited", mapOf("field" to field)
    )

    /** The in-place note editor was opened. */
    fun noteEditOpened(surface: String) = capture(
        "note_edit_opened", mapOf("surface" to surface)
    )

    /** The in-place editor was discarded rather than applied. */
    fun noteEditDiscarded(surface: String) = capture(
        "note_edit_discarded", mapOf("surface" to surface)
    )

    /** The regenerate offer appeared. */
    fun noteRegenerateOffered() = capture("note_regenerate_offered")

    /** The user accepted regenerating. Only the tap, not the outcome. */
    fun noteRegenerateAccepted() = capture("note_regenerate_accepted")

    /**
     * Only the context and outcome tags are sent, never template content.
     */
    fun templateComposerConfirmed(context: String, outcome: String) = capture(
        "template_composer_confirmed",
        mapOf("context" to context, "outcome" to outcome),
    )

    /** The template manager's Save was tapped. Counts + kind + has_style only. */
    fun templateSaved(e: TemplateSavedEvent) = capture(
        "template_saved",
        mapOf(
            "kind" to e.kind,
            "blocks" to e.blocks,
            "presets" to e.presets,
            "custom_blocks" to e.customBlocks,
            "has_style" to e.hasStyle,
        ),
    )

    /** The user deleted a note. No note content is attached. */
    fun noteDeleted() = capture("note_deleted")

    /** The jozve TOC overlay was opened. */
    fun jozveTocOpened() = capture("jozve_toc_opened")

    /** The user finished renaming a speaker label. Never the label text. */
    fun speakerRenamed() = capture("speaker_renamed")

    /** The rename sheet opened; [hadSuggestion] = a suggestion was offered. */
    fun speakerRenameOpened(hadSuggestion: Boolean) = capture("speaker_rename_opened", mapOf("had_suggestion" to hadSuggestion))

    /** An action-item checkbox was toggled. [checked] = the state it moved to. */
    fun taskToggled(checked: Boolean) = capture("task_toggled", mapOf("checked" to checked))

    /** Voice append completed. [durationSec] = the recording length. */
    fun appendVoiceCompleted(durationSec: Long) = capture("append_voice_completed", mapOf("duration_sec" to durationSec))

    // ── Library search ───────────────────────────────────────────────────────

    /**
     * A library search settled. [queryLen] is the query length and [resultCount] how many notes
     * matched; both are sent bucketed. The query text is never captured.
     */
    fun searchPerformed(queryLen: Int, resultCount: Int) {
        // The leading 0 edge gives zero results a bucket of its own ("<=0"), apart from 1–3
        // ("<=3"). For example, 7 results send "<=10" with has_results true, and 0 results send
        // "<=0" with has_results false.
        capture(
            "search_performed",
            mapOf(
                "query_len_bucket" to bucket(queryLen.toLong(), listOf(3L, 8L, 20L)),
                "result_count_bucket" to bucket(resultCount.toLong(), listOf(0L, 3L, 10L, 50L)),
                "has_results" to (resultCount > 0),
            ),
        )
    }

    // ── Referral ─────────────────────────────────────────────────────────────

    /** Referral outcome only — never the code or any user identifier. */
    fun referralApplied() = capture("referral_applied")

    // ── Support ──────────────────────────────────────────────────────────────

    fun supportOpened(kind: String, channel: String) = capture(
        "support_opened", mapOf("kind" to kind, "channel" to channel)
    )

    // ── Channels ─────────────────────────────────────────────────────────────

    fun channelsSheetOpened() = capture("channels_sheet_opened")

    /**
     * from records the entry point. channelsSheetOpened has no channel field.
     */
    fun channelOpened(channel: String, from: String) = capture(
        "channel_opened", mapOf("channel" to channel, "from" to from)
    )

    /**
     * Only the channel tag is sent.
     */
    fun channelCardShown(channel: String) = capture(
        "channel_card_shown", mapOf("channel" to channel)
    )

    /**
     * Only the channel tag is sent, matching channelCardShown for shown-to-dismissed ratios.
     */
    fun channelCardDismissed(channel: String) = capture(
        "channel_card_dismissed", mapOf("channel" to channel)
    )

    // ── Unfinished checkout surfaces ─────────────────────────────────────────

    /** An unfinished checkout was surfaced to the user. */
    fun unfinishedCheckoutShown(sku: String) = capture(
        "unfinished_checkout_shown", mapOf("sku" to sku)
    )

    /** The user resumed their saved payment from the surface. */
    fun unfinishedCheckoutResumed(sku: String) = capture(
        "unfinished_checkout_resumed", mapOf("sku" to sku)
    )

    /** The user dismissed the surface without resolving. */
    fun unfinishedCheckoutDismissed(sku: String) = capture(
        "unfinished_checkout_dismissed", mapOf("sku" to sku)
    )

    // ── Chat early-access ────────────────────────────────────────────────────

    /** The chat early-access screen was shown. */
    fun chatEarlyAccessViewed() = capture("chat_early_access_viewed")

    /** The user joined the chat early-access waitlist. */
    fun chatEarlyAccessJoined() = capture("chat_early_access_joined")

    // ── Direct self-update ───────────────────────────────────────────────────
    // `build` = the integer versionCode.

    /** The install prompt was surfaced to the user. */
    fun directUpdatePrompted(build: Int, force: Boolean) = capture(
        "direct_update_prompted", mapOf("build" to build, "force" to force)
    )

    /** The APK download started. */
    fun directUpdateDownloadStarted(build: Int) = capture(
        "direct_update_download_started", mapOf("build" to build)
    )

    /** The download finished. */
    fun directUpdateDownloadFinished(build: Int, success: Boolean) = capture(
        "direct_update_download_finished", mapOf("build" to build, "success" to success)
    )

    /** The package-install dialog was launched. */
    fun directUpdateInstallLaunched(build: Int) = capture(
        "direct_update_install_launched", mapOf("build" to build)
    )

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Nearest-edge bucket: "<=edge" for the first edge not below [n], else ">lastEdge". */
    fun bucket(n: Long, edges: List<Long>): String {
        // Edges must be ascending, because the first edge that n does not exceed wins. With edges
        // 3, 8, 20, a query length of 5 gives "<=8", 3 gives "<=3", and 25 falls through to ">20".
        // Negative values land in the first bucket.
        for (e in edges) if (n <= e) return "<=$e"
        // Reached only when n is above every edge. An empty edges list throws
        // NoSuchElementException here, so callers must pass at least one edge.
        return ">${edges.last()}"
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private fun capture(event: String, props: Map<String, Any> = emptyMap()) {
        // Every event goes through here. Registered super properties are added by PostHog and are
        // not part of props.
        PostHog.capture(event, properties = props)
    }

    // ── Payload builders ─────────────────────────────────────────────────────

    internal fun outOfMinutesProps(
        remaining: Int?,
        shortfall: Int?,
        grantMinutes: Int,
        onGrantOnly: Boolean,
        copyVariant: String,
    ): Map<String, Any> = buildMap {
        // Null fields are left out rather than sent, because the map holds non-null values only. A
        // missing key means unknown, which is different from 0.
        if (remaining != null) put("remaining_minutes", remaining)
        // The key is shortfall_min, not shortfall_minutes. balanceWarningProps uses the same key,
        // so the two events can be queried together.
        if (shortfall != null) put("shortfall_min", shortfall)
        put("grant_minutes", grantMinutes)
        put("on_grant_only", onGrantOnly)
        put("copy_variant", copyVariant)
    }

    /**
     * All three fields are always present. Covered and source minutes are raw counts, not buckets.
     */
    internal fun partialNoteReadyProps(coveredMinutes: Int, sourceMinutes: Int, copyVariant: String): Map<String, Any> = mapOf(
        "covered_minutes" to coveredMinutes,
        "source_minutes" to sourceMinutes,
        "copy_variant" to copyVariant,
    )

    /**
     * All fields are always present. remaining_minutes shares its key with the out-of-minutes and
     * balance-warning payloads.
     */
    internal fun partialContinueTappedProps(remainingMinutes: Int, hasBalance: Boolean, tailOnDevice: Boolean): Map<String, Any> = mapOf(
        "remaining_minutes" to remainingMinutes,
        "has_balance" to hasBalance,
        "tail_on_device" to tailOnDevice,
    )

    internal fun paywallViewedProps(source: String, state: String, copyVariant: String?): Map<String, Any> = buildMap {
        put("source", source)
        put("state", state)
        // copy_variant is present only when the caller passed one. paywallViewed defaults it to
        // null.
        if (copyVariant != null) put("copy_variant", copyVariant)
    }

    /**
     * Unlike outOfMinutesProps, every field here is always sent, including remaining_minutes and
     * shortfall_min. Key names match the out-of-minutes payload.
     */
    internal fun balanceWarningProps(p: BalanceWarningProps): Map<String, Any> = mapOf(
        "surface" to p.surface,
        "file_min" to p.fileMin,
        "remaining_minutes" to p.remaining,
        "shortfall_min" to p.shortfall,
        "grant_minutes" to p.grantMinutes,
        "on_grant_only" to p.onGrantOnly,
        "copy_variant" to p.copyVariant,
    )
}
