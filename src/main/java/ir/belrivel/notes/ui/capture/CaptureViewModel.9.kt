package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CaptureViewModel(app: Application) : AndroidViewModel(app) {

    private val _openCollection = MutableStateFlow<ApiClient.Collection?>(null)
    private val _tagSuggestions = MutableStateFlow<List<String>>(emptyList())
    private val _tagUsage = MutableStateFlow<List<ApiClient.TagUsage>>(emptyList())

    private var notesJob: Job? = null

    private var appendTargetNoteId: String? = null
    /**
     * True only while a target note id is set.
     */
    val isAppendCapture: Boolean get() = appendTargetNoteId != null

    fun refreshTagSuggestions() {
        viewModelScope.launch {
            try {
                // On any failure _tagSuggestions keeps its previous value; a 401 signs the session
                // out instead of reporting.
                _tagSuggestions.value = withContext(Dispatchers.IO) { fetchTagSuggestions() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTagSuggestions")
            } catch (e: Exception) {
                reportApi(e, "refreshTagSuggestions")
            }
        }
    }

    fun refreshTagUsage() {
        viewModelScope.launch {
            try {
                _tagUsage.value = withContext(Dispatchers.IO) { fetchTagUsage() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTagUsage")
            } catch (e: Exception) {
                reportApi(e, "refreshTagUsage")
            }
        }
    }

    fun renameTag(from: String, to: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { doRenameTag(from, to) }
                afterTagChange()
                // onDone runs once the rename succeeds, before the refreshes launched by
                // afterTagChange finish, because each runs in its own coroutine.
                onDone()
            } catch (e: ApiException) {
                // On 401 the session is signed out and neither onDone nor onError is called.
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "renameTag"); onError()
            } catch (e: Exception) {
                reportApi(e, "renameTag"); onError()
            }
        }
    }

    fun deleteTag(name: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { doDeleteTag(name) }
                afterTagChange()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "deleteTag"); onError()
            } catch (e: Exception) {
                reportApi(e, "deleteTag"); onError()
            }
        }
    }

    /** Refreshes all tag-derived state after a tag was renamed or deleted. */
    private fun afterTagChange() {
        refreshTagUsage()
        refreshTagSuggestions()
        refreshTaskTags()
        refreshTasks()
        // The new reload takes over from any one still running.
        val previous = notesJob
        // notesJob is read into previous before this assignment, so the new coroutine cancels the
        // older reload rather than itself.
        notesJob = viewModelScope.launch {
            previous?.cancel()
            reloadNotes()
        }
    }

    fun unpublishCollection(id: String, onDone: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { doUnpublishCollection(id) }
                // Reloads the collection so _openCollection shows the unpublished state; if this
                // fetch fails, onError runs even though the unpublish already went through.
                _openCollection.value = withContext(Dispatchers.IO) { fetchOpenCollection(id) }
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "unpublishCollection", noteId = id); onError()
            } catch (e: Exception) {
                reportApi(e, "unpublishCollection", noteId = id); onError()
            }
        }
    }

}
