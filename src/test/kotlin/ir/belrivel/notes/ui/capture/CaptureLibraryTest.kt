package ir.belrivel.notes.ui.capture

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.data.MoveResult
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.data.TasksRepository
import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/** The library jobs, each through CaptureViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class CaptureLibraryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api = ApiClient()
    private lateinit var vm: CaptureViewModel

    @Before
    fun up() {
        Session.init(app)
        StandInServer.processingMs = 0
        StandInServer.start()
        signInAtStandIn(PHONE)
        // Clears notes and tasks left by earlier tests, so counts such as the two notes below
        // hold.
        NotesRepository.setAll(emptyList())
        TasksRepository.setAll(emptyList())
        // The device is online: the list only polls then.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The model is created last, after the session, the repositories and the network are in
        // place.
        vm = CaptureViewModel(app)
    }

    @After
    fun down() = StandInServer.stop()

    /** A take made on the server side, 2 s long. */
    private fun take(name: String): String =
        api.createTranscription(File(app.cacheDir, name).apply { writeBytes(ByteArray(32_000)) }, "req-$name").noteId!!

    /**
     * Returns null once the note is not in the repository, for example after deletion.
     */
    private fun note(id: String) = NotesRepository.find(id)

    @Test
    fun notesListSyncsPollsAndSearches() {
        // A 60 s processing time keeps the notes in progress, which the Transcribing check below
        // relies on.
        StandInServer.processingMs = 60_000
        val standup = take("standup.m4a")
        take("lecture.m4a")
        vm.refreshNotes()
        // Both notes are listed once the first load has finished.
        until { vm.firstLoadDone.value && vm.notes.value.size == 2 }
        assertEquals(NoteStatus.Transcribing, note(standup)!!.status)
        // The list polls while a note is in progress, and stops once none is.
        StandInServer.processingMs = 0
        // 8 s leaves room for more than two of the model's 3 s polls after processing stops.
        until(8_000) { vm.notes.value.all { it.status == NoteStatus.Ready } }
        vm.searchNotes("standup")
        until { vm.searchResults.value != null }
        // The search returns only the note whose name matches.
        assertEquals(listOf(standup), vm.searchResults.value!!.map { it.id })
        vm.clearSearch()
        // Clearing the search resets the results to null at once.
        assertNull(vm.searchResults.value)
    }

    @Test
    fun noteDetailEdits() {
        val id = take("standup.m4a")
        vm.refreshNotes()
        until { note(id)?.status == NoteStatus.Ready }
        // Counts finished callbacks, so each wait moves on only after the previous edit has
        // completed, keeping the edits in order.
        var done = 0
        vm.renameNote(id, "Standup", onDone = { done++ })
        until { done == 1 }
        vm.updateNoteBody(id, "# Body", onDone = { done++ })
        // The body shows at once, before the server answers.
        assertEquals("# Body", note(id)!!.bodyMd)
        until { done == 2 }
        vm.correctNoteTranscript(id, "clean", useCleaned = true, onDone = { done++ })
        until { done == 3 }
        vm.updateNoteSegment(id, 0, "fixed")
        until { note(id)!!.segments.first().text == "fixed" }
        // Maps the first segment's speaker label to a name, and then checks for that name in the
        // note's speaker names.
        vm.renameSpeaker(id, mapOf(note(id)!!.segments.first().speaker to "Sara")) {}
        until { note(id)!!.speakerNames.containsValue("Sara") }
        vm.updateNoteTags(id, listOf("work"))
        until { note(id)!!.tags == listOf("work") }
        // The later edits have not undone the earlier title, body and cleaned text.
        note(id)!!.let {
            assertEquals("Standup", it.title)
            assertEquals("# Body", it.bodyMd)
            assertEquals("clean", it.cleanedText)
        }
        vm.switchNoteTemplate(id, "builtin_meeting", onDone = { done++ })
        until { done == 4 }
        // The switch rebuilds the note; it settles before the regenerate below.
        vm.fetchNoteDetail(id)
        until { note(id)!!.templateId == "builtin_meeting" }
        // Processing is held at 60 s so the regenerated note is still Extracting when the check
        // runs.
        StandInServer.processingMs = 60_000
        vm.regenerateNote(id, onDone = { done++ })
        until { done == 5 }
        assertEquals(NoteStatus.Extracting, note(id)!!.status)
        StandInServer.processingMs = 0
        vm.fetchNoteDetail(id)
        // After regenerating, the note finishes and keeps the switched template.
        until { note(id)!!.status == NoteStatus.Ready && note(id)!!.templateId == "builtin_meeting" }
        vm.generateJozve(id)
        until { note(id)!!.jozveGenerated }
        // Retrying a note that hasn't failed gives the server's reason.
        var error: String? = null
        vm.retryTranscription(id, onError = { error = it })
        until { error != null }
        // The error carries the server's own wording, matched by a fragment of it.
        assertTrue(error!!.contains("در حال پردازش"))
        vm.deleteNote(id, onDone = { done++ })
        until { done == 6 }
        // Deletion also removes the note from the repository.
        assertNull(note(id))
    }

    @Test
    fun shareAndPublish() {
        val id = take("standup.m4a")
        var url: String? = null
        vm.createShare(id, { url = it.url })
        // Waits for both the callback's url and the share stored on the note.
        until { url != null && note(id)?.share != null }
        var slug: String? = null
        vm.publishNote(id, "Sara", { slug = it.slug })
        until { slug != null && note(id)?.published?.slug == slug }
        vm.renameNoteSlug(id, "Daily", { url = it })
        // The slug "Daily" is stored as "daily", and the url returned ends in it.
        until { url!!.endsWith("/daily") && note(id)?.published?.slug == "daily" }
        vm.unpublishNote(id)
        // Unpublishing and revoking each clear the matching field on the note.
        until { note(id)?.published == null }
        vm.revokeShare(id)
        until { note(id)?.share == null }
    }

    @Test
    fun collections() {
        val id = take("standup.m4a")
        var course: ApiClient.Collection? = null
        var other: ApiClient.Collection? = null
        vm.createCollection("Course", null, { course = it })
        until { course != null }
        // A blank second argument still creates the collection.
        vm.createCollection("Other", " ", { other = it })
        until { course != null && other != null && vm.collections.value.size == 2 }
        var added = false
        vm.addNotesToCollection(course!!.id, listOf(id), { added = true })
        until { added }
        vm.fetchCollection(course!!.id)
        until { vm.openCollection.value?.notes?.map { it.id } == listOf(id) }
        var moved: MoveResult? = null
        vm.moveNoteToCollection(course!!.id, other!!.id, id) { moved = it }
        // The open collection is still the source, so it is empty once the note has moved.
        until { moved != null && vm.openCollection.value?.notes?.isEmpty() == true }
        assertEquals(MoveResult.Moved, moved)
        vm.fetchCollection(other!!.id)
        // After the move, the target collection counts the note.
        until { vm.openCollection.value?.noteCount == 1 }
        vm.updateCollection(other!!.id, "Other 2", null)
        until { vm.openCollection.value?.title == "Other 2" }
        var slug: String? = null
        vm.publishCollection(other!!.id, null, { slug = it.slug })
        // With no slug given, publishing takes one from the title: "Other 2" becomes "other-2".
        until { slug == "other-2" && vm.openCollection.value?.published != null }
        var unpublished = false
        vm.unpublishCollection(other!!.id, { unpublished = true })
        until { unpublished && vm.openCollection.value?.published == null }
        vm.removeNoteFromCollection(other!!.id, id)
        until { vm.openCollection.value?.noteCount == 0 }
        vm.deleteCollection(other!!.id)
        // Deleting the open collection closes it and leaves only the first collection in the list.
        until { vm.openCollection.value == null && vm.collections.value.map { it.id } == listOf(course!!.id) }
    }

    @Test
    fun tags() {
        val id = take("standup.m4a")
        vm.updateNoteTags(id, listOf("work", "home"))
        // Tags set on a note show up among the suggestions.
        until { vm.tagSuggestions.value.containsAll(listOf("work", "home")) }
        vm.refreshTagUsage()
        until { vm.tagUsage.value?.map { it.name }?.toSet() == setOf("work", "home") }
        var done = 0
        vm.renameTag("work", "job", onDone = { done++ })
        // Renaming a tag also renames it on the note.
        until { done == 1 && note(id)?.tags?.contains("job") == true }
        vm.deleteTag("home", onDone = { done++ })
        // Deleting a tag removes it both from the note and from the usage list.
        until { done == 2 && note(id)?.tags == listOf("job") && vm.tagUsage.value?.map { it.name } == listOf("job") }
    }

    @Test
    fun tasks() {
        vm.createTask("  call Reza ")
        // The spaces around the text are trimmed before the task is listed.
        until { vm.tasks.value.any { it.text == "call Reza" } }
        val task = vm.tasks.value.first { it.text == "call Reza" }
        vm.toggleTask(task.id, true)
        // The check shows at once, before the server answers.
        assertTrue(TasksRepository.find(task.id)!!.done)
        vm.updateTaskText(task.id, "call Sara")
        until { TasksRepository.find(task.id)?.text == "call Sara" }
        vm.updateTaskTags(task.id, listOf("work"))
        until { TasksRepository.find(task.id)?.tags == listOf("work") }
        // The done mark survives the text and tag updates made after it.
        assertTrue(TasksRepository.find(task.id)!!.done)
        vm.refreshTaskTags()
        until { vm.taskTags.value == listOf("work") }
        vm.deleteTask(task.id) {}
        // Deleting removes the task from the model's list at once. The server's list is then
        // polled until it drops the task too.
        assertTrue(vm.tasks.value.none { it.id == task.id })
        until { api.listTasks("all").none { it.id == task.id } }
    }

    @Test
    fun templates() {
        vm.refreshTemplates()
        until { !vm.templatesLoading.value && vm.templates.value.isNotEmpty() }
        // Without any choice made, the default template is the built-in general one.
        assertEquals("builtin_general", vm.defaultTemplateId.value)
        var mine: ApiClient.Template? = null
        vm.createTemplate(TemplateSaveBody("Mine", false, "full", "en"), { mine = it })
        until { mine != null && vm.templates.value.any { it.id == mine!!.id } }
        var done = false
        // The last two lambdas handle the update's success and its error.
        vm.updateTemplate(mine!!.id, TemplateSaveBody("Mine 2", false, "full", "en"), { done = true }, {})
        until { done && vm.templates.value.any { it.name == "Mine 2" } }
    }

    @Test
    fun signOutEndsTheSessionAndClearsTheBalance() {
        vm.refreshEntitlements()
        until { vm.minutesRemaining.value == 30 }
        vm.signOut()
        // Sign-out clears both the session flag and the balance.
        until { !Session.loggedIn.value && vm.minutesRemaining.value == null }
        assertNull(Session.tokenStore().token())
        // Ending the session does not count as an error reading the account.
        assertFalse(vm.meError.value)
    }

    /**
     * Same loop as in CaptureFlowTest, with the timeout as a parameter so the polling test can
     * wait longer.
     */
    private fun until(ms: Long = 5_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The main looper's clock moves on too, so the model's delays (the 3 s poll) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives the model's IO threads time to answer.
            Thread.sleep(10)
        }
    }

    private companion object {
        const val PHONE = "09120000001"
    }
}
