package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CaptureViewModel(application: Application) : AndroidViewModel(application) {

    /** Counts overlapping template loads so the loading flag clears only after the last one. */
    private var templateLoadsInFlight = 0
    private val _templates = MutableStateFlow<List<ApiClient.Template>>(emptyList())
    /** Block presets from the last template load. */
    private val _blockPresets = MutableStateFlow<List<BlockPreset>>(emptyList())
    private val _templatesLoading = MutableStateFlow(false)
    private val _defaultTemplateId = MutableStateFlow<String?>(null)
    private val _preferredTemplateId = MutableStateFlow<String?>(null)

    fun renameSpeaker(id: String, names: Map<String, String>, onError: () -> Unit) {
        PostHogAnalytics.speakerRenamed()
        viewModelScope.launch {
            try {
                // The network call runs on IO, and the upsert resumes on the ViewModel's main
                // dispatcher.
                val note = withContext(Dispatchers.IO) { ApiClient.renameSpeaker(id, names) }
                NotesRepository.upsert(note)
            } catch (e: ApiException) {
                // A 401 ends the session, so the coroutine returns without reporting or calling
                // onError.
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "renameSpeaker", noteId = id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "renameSpeaker", noteId = id)
                onError()
            }
        }
    }

    fun updateNoteSegment(id: String, index: Int, text: String, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val note = withContext(Dispatchers.IO) { ApiClient.updateNoteSegment(id, index, text) }
                NotesRepository.upsert(note)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "updateNoteSegment", noteId = id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateNoteSegment", noteId = id)
                onError()
            }
        }
    }

    // ── Templates ──────────────────────────────────────────────────

    fun refreshTemplates() {
        viewModelScope.launch {
            // Incremented before the try so every finally decrement has a matching increment.
            templateLoadsInFlight++
            _templatesLoading.value = true
            try {
                val data = withContext(Dispatchers.IO) { ApiClient.fetchTemplatesResult() }
                _templates.value = data.templates
                _blockPresets.value = data.blockPresets
                _defaultTemplateId.value = data.defaultTemplateId
                _preferredTemplateId.value = data.preferredTemplateId
            } catch (e: ApiException) {
                // An expired session signs out without a report, and the template lists keep their
                // previous values.
                if (e.httpStatus == 401) Session.signOut()
                else reportApi(e, "refreshTemplates")
            } catch (e: Exception) {
                reportApi(e, "refreshTemplates")
            } finally {
                // Runs on success, failure or cancellation. With two overlapping loads the count
                // goes 2 → 1 → 0, and the loading flag clears only at 0.
                templateLoadsInFlight--
                if (templateLoadsInFlight == 0) _templatesLoading.value = false
            }
        }
    }

    /** Creates a template and, on success, refreshes the templates. */
    fun createTemplate(body: TemplateSaveBody, onDone: (ApiClient.Template) -> Unit = {}, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val created = withContext(Dispatchers.IO) { ApiClient.createTemplate(body) }
                // refreshTemplates launches its own coroutine and is not awaited, so onDone can
                // run before the new list arrives.
                refreshTemplates()
                onDone(created)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "createTemplate")
                onError(e.displayMessage)
            } catch (e: Exception) {
                // Non-API failures carry no display message, so onError receives null.
                reportApi(e, "createTemplate"); onError(null)
            }
        }
    }

}
