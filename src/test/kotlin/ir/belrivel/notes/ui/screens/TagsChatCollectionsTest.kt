/*
 * Drives the tags index, the chat early-access page and a collection's sheets through a real
 * CaptureViewModel that talks to StandInServer. Each test checks both the UI and the server state,
 * which it reads back with ApiClient. Setup runs in order: Session is initialised on the activity,
 * the server is started, the test signs in, the local notes are cleared, and then the view model
 * is fetched from the activity. Tests seed data on the server first, refresh the view model,
 * render, and poll with waitFor because loading is asynchronous.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.ToastHost
import ir.belrivel.notes.ui.components.Toaster
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.waitFor
import ir.belrivel.notes.util.fa
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The tags index, the chat page and a collection's sheets, through CaptureViewModel against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TagsChatCollectionsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Seeds and verifies server data directly, beside the view model's own calls.
     */
    private val api = ApiClient()
    /**
     * lateinit because the view model needs compose.activity, which only exists once the rule
     * runs, so up creates it.
     */
    private lateinit var vm: CaptureViewModel

    @Before
    fun up() {
        Session.init(compose.activity)
        // Zero processing time, so a transcription created in note() is ready without waiting.
        StandInServer.processingMs = 0
        StandInServer.start()
        signInAtStandIn("09120000061")
        // Each test starts from an empty local note list, so earlier tests' notes don't appear.
        NotesRepository.setAll(emptyList())
        // The view model is scoped to the rule's activity through ViewModelProvider.
        vm = ViewModelProvider(compose.activity)[CaptureViewModel::class.java]
    }

    @After
    fun down() = StandInServer.stop()

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        // Supplies LocalToaster to the content. This Toaster has no ToastHost, so its toasts
        // aren't rendered in these tests.
        AvajeTheme { CompositionLocalProvider(LocalToaster provides Toaster(), content = content) }
    }

    /**
     * Returns false instead of failing when nothing matches, unlike assertExists, so it can be
     * polled inside waitFor. It also tolerates several matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A ready note made at the stand-in. */
    private fun note(title: String, tags: List<String> = emptyList()): String {
        // The audio is 32,000 zero bytes in the cache, named after the title.
        val audio = File(compose.activity.cacheDir, "$title.m4a").apply { writeBytes(ByteArray(32_000)) }
        // The request id is built from the title. The !! fails the test if the server returns no
        // note id.
        val id = api.createTranscription(audio, "req-$title").noteId!!
        // Title and tags are set in a second call, since creation here takes only the audio and a
        // request id.
        api.updateNote(id, title = title, tags = tags)
        return id
    }

    @Test
    fun tagsIndexRenamesATag() {
        val id = note("standup", listOf("work"))
        show { TagsIndexScreen(vm, onBack = {}) }
        // Waits until the view model has loaded the tag from the server before clicking it.
        waitFor { shown("work") }
        compose.onNodeWithText("work").performClick()
        compose.onNodeWithText("تغییر نام").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("job")
        compose.onNodeWithText("ذخیره").performClick()
        // Both conditions must hold: the new name shows and the old one is gone, so the list was
        // replaced, not appended to.
        waitFor { shown("job") && !shown("work") }
        // Confirms the rename reached the note on the server, not only the screen.
        assertEquals(listOf("job"), api.getNote(id).tags)
    }

    @Test
    fun chatJoinShowsJoined() {
        show { ChatScreen(vm, onBack = {}) }
        // Scrolls first so the join button is on screen before the click.
        compose.onNodeWithText(ChatEarlyAccessCopy.JOIN).performScrollTo().performClick()
        waitFor { shown(ChatEarlyAccessCopy.JOINED) }
        // Joining adds the chat feature to the account's earlyAccess list on the server.
        assertTrue(FEATURE_LIBRARY_CHAT in api.me().earlyAccess)
    }

    @Test
    fun aCollectionGetsANoteAddedThroughItsSheet() {
        val id = note("lecture")
        val c = api.createCollection("درس", null)
        // Both loads are started before the screen is set, and the route then reads notes and the
        // open collection from the view model.
        vm.refreshNotes()
        vm.fetchCollection(c.id)
        show { CollectionDetailRoute(vm, onBack = {}, onOpenNote = {}, onRecord = {}, onImport = {}) }
        // The picker sheet lists the view model's notes, so both loads must finish before it is
        // opened.
        waitFor { vm.notes.value.isNotEmpty() && vm.openCollection.value != null }
        compose.onNodeWithText("افزودن یادداشت").performClick()
        compose.onNodeWithText("انتخاب از یادداشت‌های من").performClick()
        compose.onNodeWithText("lecture").performClick()
        // The confirm label carries the selected count in Persian digits through fa, here one
        // note.
        compose.onNodeWithText("افزودن ${fa(1)} یادداشت").performClick()
        compose.waitForIdle()
        // The open collection in the view model is refreshed after the add and holds the one note.
        waitFor { vm.openCollection.value?.notes?.size == 1 }
        assertEquals(listOf(id), api.getCollection(c.id).notes.map { it.id })
    }

    @Test
    fun aNoteMovesToAnotherCollectionThroughItsMenu() {
        val id = note("memo")
        val a = api.createCollection("کار", null)
        val b = api.createCollection("خانه", null)
        // The note is placed in the first collection on the server before the view model loads
        // anything.
        api.addNotesToCollection(a.id, listOf(id))
        vm.refreshCollections()
        vm.fetchCollection(a.id)
        // One Toaster is given to both LocalToaster and ToastHost, so the move's toast is rendered
        // and can be found.
        val toaster = Toaster()
        compose.setContent {
            AvajeTheme {
                CompositionLocalProvider(LocalToaster provides toaster) {
                    CollectionDetailRoute(vm, onBack = {}, onOpenNote = {}, onRecord = {}, onImport = {})
                    ToastHost(toaster)
                }
            }
        }
        // Both collections and the open collection's note must be loaded before the move menu can
        // list the target.
        waitFor { vm.collections.value.size == 2 && vm.openCollection.value?.notes?.size == 1 }
        // A long press on the note opens its menu.
        compose.onNodeWithText("memo").performTouchInput { longClick() }
        compose.onNodeWithText("انتقال به مجموعهٔ دیگر").performClick()
        compose.onNodeWithText("خانه").performClick()
        // The toast names the target collection.
        waitFor { shown("به «خانه» منتقل شد") }
        assertEquals(listOf(id), api.getCollection(b.id).notes.map { it.id })
        // The move also empties the source collection on the server.
        assertTrue(api.getCollection(a.id).notes.isEmpty())
    }
}
