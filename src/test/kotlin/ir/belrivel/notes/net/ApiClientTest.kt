/*
 * Drives a real ApiClient against StandInServer, with the tests grouped by endpoint area: sign-in,
 * notes, templates, collections, tags and tasks, uploads, minutes, messages, gifts, payments and
 * app version, plus two JSON parsing checks that need no server. up() initialises Session and
 * clears its token store first, so no token carries over from an earlier test. It also sets the
 * server's processing delay to HOLD, so new notes stay in progress until ready() lowers it for one
 * read. signIn() reads the issued code from the server's /stub/otp endpoint and saves the returned
 * token, so later calls run as that account. Failures are checked through ApiException's status,
 * code, body, question id and display message.
 */
package ir.belrivel.notes.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.BuildConfig
import ir.belrivel.notes.billing.StoreCatalog
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.OnboardingProfile
import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.upload.StartBody
import ir.belrivel.notes.upload.UploadCaps
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** ApiClient's calls, group by group, through the stand-in backend on loopback. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Calls made through this one client run as whichever account signIn() last saved to Session's
     * token store.
     */
    private val api = ApiClient()

    @Before
    fun up() {
        Session.init(ctx)
        // Session has to be initialised before tokenStore() is used; clearing the store means each
        // test begins signed out.
        Session.tokenStore().clear()
        // HOLD keeps every note created during a test in its processing state, which is what lets
        // statuses such as Transcribing or Extracting be asserted before ready() is called.
        StandInServer.processingMs = HOLD
        // Parts of 5 MiB; uploadsDirectPartsAndLegacy lowers this to 40 000 bytes so that a small
        // file splits into several parts.
        StandInServer.partSize = 5L * 1024 * 1024
        StandInServer.start()
    }

    @After
    fun down() = StandInServer.stop()

    /**
     * Requests an SMS code, reads the code the server issued, and verifies it with an optional
     * referral code and a work use case. It then saves the token and account id so later calls are
     * authenticated, and returns the Auth so callers can check isNewUser.
     */
    private fun signIn(phone: String = PHONE, referral: String? = null): ApiClient.Auth {
        api.requestOtp(phone, "sms")
        val code = StandInServer.stub("/stub/otp?phone=$phone").getString("code")
        return api.verifyOtp(phone, code, "android", "direct", referralCode = referral, onboarding = OnboardingProfile(useCase = "work"))
            .also { Session.tokenStore().save(it.token, it.accountId) }
    }

    /**
     * Runs block and returns the ApiException it has to throw; assertThrows fails the test if
     * nothing is thrown or if the exception is of another type.
     */
    private fun fails(block: () -> Unit): ApiException = assertThrows(ApiException::class.java) { block() }

    /**
     * The server derives duration from size, at 16 000 bytes a second, so 32 000 bytes makes 2
     * seconds and 48 000 makes 3.
     */
    private fun audio(bytes: Int, name: String = "take.m4a") =
        File(ctx.cacheDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }

    /** Lets the stand-in finish the work it holds, and reads the note. */
    private fun ready(id: String): Note {
        // Dropping the delay to 0 lets the held work finish on this read; restoring HOLD
        // afterwards keeps the next note in progress again.
        StandInServer.processingMs = 0
        return api.getNote(id).also { StandInServer.processingMs = HOLD }
    }

    @Test
    fun signInAndMe() {
        assertTrue(signIn().isNewUser)
        val me = api.me()
        assertEquals(PHONE, me.phone)
        assertEquals("free", me.entitlements.planId)
        // A new free account starts with 30 minutes, which the upload and payment tests use as
        // their baseline.
        assertEquals(30, me.entitlements.remaining)
        assertEquals("work", me.useCase)
        assertTrue(UploadCaps.current().direct)
        val code = api.getReferral().code
        // Signing up the second phone with the first account's code is what makes joined read 1
        // below.
        assertTrue(signIn(OTHER, referral = code).isNewUser)
        // Signing in the first phone again replaces the saved token, so the getReferral() below
        // reads the referring account.
        assertFalse(signIn().isNewUser)
        assertEquals(1, api.getReferral().joined)
    }

    @Test
    fun wrongCodeAndEndedTokenAnswer401() {
        api.requestOtp(PHONE, "sms")
        // A made-up code is refused with 401 and invalid_code.
        val wrong = fails { api.verifyOtp(PHONE, "000000", "android", "direct") }
        assertEquals(401, wrong.httpStatus)
        assertEquals("invalid_code", wrong.code)
        signIn()
        // After logout, the same client's next call is answered with 401.
        api.logout()
        assertEquals(401, fails { api.me() }.httpStatus)
    }

    @Test
    fun notesAndSegments() {
        signIn()
        // The file is sent in one request keyed by a request id; with processing held, the new
        // note reads as Transcribing.
        val id = api.createTranscription(audio(64_000, "standup.m4a"), "req-1").noteId!!
        assertEquals(NoteStatus.Transcribing, api.getNote(id).status)
        val note = ready(id)
        assertEquals(4, note.durationSec) // 64 000 bytes at 16 000 a second
        // The server's single segment contains the uploaded file's name.
        assertTrue(note.segments.single().text.contains("standup.m4a"))
        // The note's action items also appear as tasks, in the same order.
        assertEquals(note.actionItems, api.listTasks().map { it.text })
        val edited = api.updateNote(id, title = "Standup", tags = listOf("work"), speakerNames = mapOf("A" to "Sara"))
        assertEquals(mapOf("A" to "Sara"), edited.speakerNames)
        assertEquals("fixed", api.updateNoteSegment(id, 0, "fixed").text)
        // listNotes takes a search query: a matching query returns only this note, and a
        // non-matching one returns an empty list.
        assertEquals(listOf(id), api.listNotes("standup").map { it.id })
        assertTrue(api.listNotes("nothing").isEmpty())
        // The slug comes from the given title, so Standup becomes standup; renaming lowercases
        // Daily to daily in the same way.
        assertEquals("standup", api.publishNote(id, "Sara").slug)
        assertEquals("daily", api.renameNoteSlug(id, "Daily").slug)
        assertTrue(api.createNoteShare(id).url.startsWith(BuildConfig.BASE_URL + "s/"))
        // Regenerating sends the note back to Extracting until ready() lets it finish.
        api.regenerateNote(id)
        assertEquals(NoteStatus.Extracting, api.getNote(id).status)
        ready(id)
        api.generateJozve(id)
        assertTrue(ready(id).jozveGenerated)
        // Retry is refused with not_failed while the note is fine. Once the stub marks it as
        // failed with audio_gone, retry is refused with that code instead.
        assertEquals("not_failed", fails { api.retryTranscription(id) }.code)
        StandInServer.stub("/stub/notes/$id/fail", JSONObject().put("audio_gone", true))
        assertEquals("audio_gone", fails { api.retryTranscription(id) }.code)
        api.deleteNote(id)
        // Once deleted, the note is answered with 404.
        assertEquals(404, fails { api.getNote(id) }.httpStatus)
    }

    @Test
    fun templates() {
        signIn()
        val all = api.listTemplates()
        // A fresh account sees only built-in templates, with builtin_general as the default and
        // four block presets.
        assertEquals("builtin_general", all.defaultTemplateId)
        assertTrue(all.templates.all { it.isBuiltin })
        assertEquals(4, all.blockPresets.size)
        val block = TemplateBlock("b1", "Decisions", "what was decided", "list", "decisions")
        val mine = api.createTemplate(TemplateSaveBody("Mine", false, "full", "en", listOf(block), "short"))
        assertFalse(mine.isBuiltin)
        assertEquals(listOf(block), mine.blocks)
        // Updating a built-in template returns a separate, non-built-in copy whose originBuiltinId
        // points back to it; the built-in template stays as it was.
        val copy = api.updateTemplate("builtin_general", TemplateSaveBody("General", true, "compact", "fa"))
        assertEquals("builtin_general", copy.originBuiltinId)
        api.deleteTemplate(mine.id)
        assertEquals(listOf(copy.id), api.listTemplates().templates.filterNot { it.isBuiltin }.map { it.id })
        // Built-in templates cannot be deleted, which the server answers with 403.
        assertEquals(403, fails { api.deleteTemplate("builtin_general") }.httpStatus)
    }

    @Test
    fun collections() {
        signIn()
        val note = api.createTranscription(audio(32_000), "req-c").noteId!!
        val col = api.createCollection("Course", " ")
        // A blank intro is stored as null.
        assertNull(col.intro)
        assertEquals(listOf(note), api.addNotesToCollection(col.id, listOf(note)).notes.map { it.id })
        assertEquals("Course 2", api.updateCollection(col.id, "Course 2", "intro").title)
        // Publishing with a null slug derives one from the current title, so Course 2 becomes
        // course-2.
        assertEquals("course-2", api.publishCollection(col.id, null).slug)
        assertNotNull(api.getCollection(col.id).published)
        api.unpublishCollection(col.id)
        api.removeNoteFromCollection(col.id, note)
        // Unpublishing and removing the only note leave the collection unpublished with a note
        // count of zero.
        api.getCollection(col.id).let { assertNull(it.published); assertEquals(0, it.noteCount) }
        api.deleteCollection(col.id)
        assertTrue(api.listCollections().isEmpty())
    }

    @Test
    fun tagsAndTasks() {
        signIn()
        val note = api.createTranscription(audio(32_000), "req-t").noteId!!
        api.updateNote(note, tags = listOf("work", "home"))
        val call = api.createTask("call Reza", listOf("work"))
        val milk = api.createTask("buy milk")
        // The note carries work and home, and the call task carries work, so home counts 1 note
        // and 0 tasks, while work counts 1 of each.
        assertEquals(listOf(ApiClient.TagUsage("home", 1, 0), ApiClient.TagUsage("work", 1, 1)), api.tagUsage())
        // Renaming reports how many notes and tasks changed, one of each.
        assertEquals(ApiClient.TagChangeCount(1, 1), api.renameTag("work", "job"))
        assertEquals(listOf("home", "job"), api.listTags())
        // Deleting home touches only the note, so the counts are 1 and 0.
        assertEquals(ApiClient.TagChangeCount(1, 0), api.deleteTag("home"))
        assertEquals(listOf("job"), api.listTaskTags())
        assertTrue(api.updateTask(call.id, done = true).done)
        // The default task list shows only open tasks, so the done call task drops out; the all
        // filter with the job tag brings it back.
        assertEquals(listOf(milk.id), api.listTasks().map { it.id })
        assertEquals(listOf(call.id), api.listTasks("all", "job").map { it.id })
        api.deleteTask(milk.id)
        assertEquals(listOf(call.id), api.listTasks("all").map { it.id })
    }

    @Test
    fun uploadsDirectPartsAndLegacy() {
        signIn()
        // With 40 000-byte parts, the 100 000-byte file splits into parts of 40 000, 40 000 and 20
        // 000 bytes.
        StandInServer.partSize = 40_000
        val file = audio(100_000)
        // The last argument, 90, is the duration the created note later reports.
        val start = StartBody("req-u", file.length(), "m4a", "create", null, 90)
        val s = api.startUpload(start)
        assertEquals(listOf(40_000L, 40_000L, 20_000L), s.parts.map { it.size })
        // putPart sends one byte range of the file to a part URL and returns the HTTP status.
        assertEquals(200, api.putPart(s.parts[0].url, file, 0, 40_000) {})
        // Completing while parts are still missing fails with upload_incomplete.
        assertEquals("upload_incomplete", fails { api.completeTranscription(s.uploadId, "req-u", null, null, null) }.code)
        val resumed = api.resumeUpload(s.uploadId)
        assertEquals(listOf(1), resumed.done)
        assertEquals(403, api.putPart(s.parts[1].url, file, 40_000, 40_000) {}) // resume minted new URLs
        // Part n starts at (n - 1) * 40 000 bytes: part 2 starts at 40 000, and part 3 starts at
        // 80 000 with a size of 20 000.
        resumed.parts.forEach { assertEquals(200, api.putPart(it.url, file, (it.n - 1) * 40_000L, it.size) {}) }
        val created = api.completeTranscription(s.uploadId, "req-u", "record", null, null)
        assertEquals(90, ready(created.noteId!!).durationSec)
        assertEquals(28, api.me().entitlements.remaining) // ceil(90 / 60) of 30
        // Starting again with the same request id after completion is refused with
        // already_completed.
        assertEquals("already_completed", fails { api.startUpload(start) }.code)

        val legacy = api.createTranscription(audio(48_000, "memo.m4a"), "req-l").noteId!!
        // An append to a note that is still processing is refused, and its code is the NOTE_BUSY
        // text; this file therefore adds nothing to the note.
        assertEquals(NOTE_BUSY, fails { api.appendAudio(legacy, audio(16_000), "req-a") }.code)
        ready(legacy)
        api.appendAudio(legacy, audio(32_000, "more.m4a"), "req-a")
        // 48 000 plus 32 000 bytes is 80 000, which is five seconds at 16 000 bytes a second.
        assertEquals(5, ready(legacy).durationSec)
    }

    @Test
    fun shortMinutesAnswer402OrAPartialNote() {
        signIn()
        val file = audio(16_000)
        // A declared 3600 seconds needs 60 minutes, against the 30 a free account has.
        val s = api.startUpload(StartBody("req-long", file.length(), "m4a", "create", null, 3600))
        api.putPart(s.parts[0].url, file, 0, file.length()) {}
        val e = fails { api.completeTranscription(s.uploadId, "req-long", null, null, null) }
        assertEquals(402, e.httpStatus)
        assertEquals("insufficient_minutes", e.code)
        assertEquals(60, e.body!!.getInt("need_minutes"))
        assertEquals(30, e.body!!.getInt("remaining_minutes"))
        // With firstMinutes = 10, the server makes a note of the first 600 of the 3600 seconds
        // instead of refusing.
        val part = api.completeTranscription(s.uploadId, "req-long", null, null, null, firstMinutes = 10)
        assertEquals(Partial(600, 3600), part.partial)
        ready(part.noteId!!)
        // An append to the partial note has to start where the note stopped, at 600 seconds; a
        // start of 500 is refused with start_mismatch.
        assertEquals("start_mismatch", fails { api.appendAudio(part.noteId!!, file, "req-tail", startSec = 500) }.code)
    }

    @Test
    fun messagesAndAnswers() {
        signIn()
        // The survey has a single-choice question and an optional text question, and promote asks
        // the inbox to surface it.
        val survey = StandInServer.stub("/stub/messages", JSONObject(
            """{"kind":"survey","label":"poll","title":"How?","promote":true,"questions":[
              {"id":"q1","text":"Pick","kind":"single","options":[{"key":"a","label":"A"},{"key":"b","label":"B"}]},
              {"id":"q2","text":"Why","kind":"text","optional":true}]}""",
        )).getString("id")
        val news = StandInServer.stub("/stub/messages", JSONObject().put("kind", "announcement").put("title", "News")).getString("id")
        val inbox = api.messageInbox()
        assertEquals(2, inbox.unread)
        assertEquals(survey, inbox.promote!!.id)
        assertEquals(listOf("a", "b"), api.message(survey).questions[0].options.map { it.key })
        // Two keys on a single-choice question are rejected with 422, and the error names the
        // question and carries a display message.
        val bad = fails { api.submitMessageAnswers(survey, listOf(ApiClient.MessageAnswer("q1", listOf("a", "b"), null))) }
        assertEquals(422, bad.httpStatus)
        assertEquals("invalid_answer", bad.code)
        assertEquals("q1", bad.questionId)
        assertEquals("pick one of the options", bad.displayMessage)
        api.submitMessageAnswers(survey, listOf(ApiClient.MessageAnswer("q1", listOf("b"), null)))
        assertTrue(api.message(survey).item.answered)
        // Answering the survey and dismissing the announcement clear both the unread count and the
        // promotion.
        api.markMessageDismissed(news)
        api.messageInbox().let { assertEquals(0, it.unread); assertNull(it.promote) }
    }

    @Test
    fun gifts() {
        // A gift stubbed for the phone before it signs in shows up as pending once it does.
        StandInServer.stub("/stub/gifts", JSONObject().put("phone", PHONE).put("sender_name", "Ali").put("plan_id", "starter"))
        signIn()
        val pending = api.giftInbox().pending.single()
        // Claiming sets a claim time and switches the plan to starter.
        assertTrue(api.claimPendingGift(pending.id).claimedAt > 0)
        assertEquals("starter", api.me().entitlements.planId)
        assertEquals("already_claimed", fails { api.claimPendingGift(pending.id) }.code)
        api.markGiftCelebrated(api.giftInbox().celebrate.single().id) // the claimed gift waits for its celebration
        val other = StandInServer.stub("/stub/gifts", JSONObject().put("phone", OTHER).put("minutes", 60)).getString("id")
        // A gift addressed to the other phone cannot be claimed by this account.
        assertEquals("wrong_recipient", fails { api.claimPendingGift(other) }.code)
        // This minutes gift to the signed-in phone shows up in the celebrate list with its 60
        // minutes, without being claimed here.
        StandInServer.stub("/stub/gifts", JSONObject().put("phone", PHONE).put("minutes", 60))
        val celebrate = api.giftInbox().celebrate.single()
        assertEquals(60, celebrate.minutes)
        api.markGiftCelebrated(celebrate.id)
        assertTrue(api.giftInbox().celebrate.isEmpty())
    }

    @Test
    fun paymentsStayUnpaid() {
        signIn()
        // webCatalog maps each store plan and pack SKU to its price in whole toman, matching
        // StoreCatalog.
        assertEquals((StoreCatalog.plans + StoreCatalog.packs).associate { it.sku to it.priceToman.toInt() }, api.webCatalog())
        // A web payment returns a pay/ link on the base URL and leaves an unfinished checkout on
        // the account.
        assertTrue(api.createWebPayment("topup_120").startsWith(BuildConfig.BASE_URL + "pay/"))
        val checkout = api.me().unfinishedCheckout!!
        assertEquals("topup_120", checkout.productId)
        // A direct purchase check is rejected with 400, and the minutes stay at 30.
        assertEquals(400, fails { api.verifyPurchase("direct", "topup_120", "token", "topup") }.httpStatus)
        assertEquals(30, api.me().entitlements.remaining)
        // Marking the checkout as paid on the server takes the minutes from 30 to 150 and clears
        // the unfinished checkout.
        StandInServer.stub("/stub/payments/${checkout.id}/paid", JSONObject())
        assertEquals(150, api.me().entitlements.remaining)
        assertNull(api.me().unfinishedCheckout)
    }

    @Test
    fun appVersionIsNoneUntilSet() {
        // With nothing stubbed, update reads none.
        assertEquals("none", api.appVersion().update)
        StandInServer.stub("/stub/app-version", JSONObject().put("update", "force").put("latest_build", 200).put("apk_sha256", "ab"))
        api.appVersion().let { assertEquals("force", it.update); assertEquals(200, it.latestBuild) }
    }

    @Test
    fun parsesMeAndNoteFallbacks() {
        // parseMeForTest reads JSON without the server. With no total given, remaining is monthly
        // plus top-up, 5 + 7 = 12; a blank use case and a checkout with an empty id both come out
        // null.
        val me = api.parseMeForTest(JSONObject(
            """{"entitlements":{"monthly_remaining_minutes":5,"topup_remaining_minutes":7},"use_case":" ",
              "is_test_account":null,"unfinished_checkout":{"id":"","product_id":"x"}}""",
        ))
        assertEquals(12, me.entitlements.remaining)
        assertNull(me.useCase)
        assertNull(me.isTestAccount)
        assertNull(me.unfinishedCheckout)
        // A total_remaining_minutes field is used even when it is 0 and the monthly value is 5.
        val zero = """{"entitlements":{"monthly_remaining_minutes":5,"total_remaining_minutes":0}}"""
        assertEquals(0, api.parseMeForTest(JSONObject(zero)).entitlements.remaining)
        // A note without status or type falls back to Ready and voice. An explicit null partial
        // still counts as known, empty tags are dropped, and a blank publisher name becomes null.
        val note = api.parseNoteForTest(JSONObject(
            """{"id":"n","template_id":null,"partial":null,"tags":["a",""],"published":{"slug":"s","publisher_name":" "}}""",
        ))
        assertEquals(NoteStatus.Ready, note.status)
        assertEquals("voice", note.type)
        assertNull(note.templateId)
        assertTrue(note.partialKnown)
        assertNull(note.partial)
        assertEquals(listOf("a"), note.tags)
        assertNull(note.published!!.publisherName)
    }

    private companion object {
        const val PHONE = "09120000001"
        const val OTHER = "09120000002"
        /**
         * The error code the server returns for an append to a note that is still processing.
         */
        const val NOTE_BUSY = "note is still processing"
        /**
         * The processing delay, in milliseconds, that keeps notes unfinished until ready() is
         * called.
         */
        const val HOLD = 600_000L
    }
}
