package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptureViewModel(application: Application) : AndroidViewModel(application) {
    /** The user's collections. */
    private val _collections = MutableStateFlow<List<ApiClient.Collection>>(emptyList())
    /** The collection currently opened for display. */
    private val _openCollection = MutableStateFlow<ApiClient.Collection?>(null)

    /**
     * Update the template [id] with [body], then refresh the template list.
     * A 401 signs the user out; otherwise [onError] receives the server's
     * message for API errors, or null for any other failure.
     */
    fun updateTemplate(
        id: String,
        body: TemplateSaveBody,
        onDone: () -> Unit,
        onError: (String?) -> Unit,
    ) {
        // Callbacks run on the viewModelScope dispatcher, which is the main thread, not inside the
        // IO context.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { updateTemplateOnIo(id, body) }
                // The refresh runs after the IO call returns, so the template list already
                // includes this update when onDone runs. If the refresh itself throws, onError
                // runs instead of onDone.
                refreshTemplates()
                onDone()
            } catch (e: ApiException) {
                // A 401 returns before any callback, so neither onDone nor onError runs once the
                // user is signed out.
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "updateTemplate", id)
                onError(e.displayMessage)
            } catch (e: Exception) { reportApi(e, "updateTemplate", id); onError(null) }
        }
    }

    /**
     * Persist a composed template. Refreshes the list, then calls [onDone]
     * with the id of the saved template. A 401 signs the user out; any
     * other failure runs [onError].
     */
    fun saveComposedTemplate(
        edited: Boolean,
        pickedId: String?,
        body: TemplateSaveBody,
        onDone: (String) -> Unit,
        onError: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    saveComposedTemplateOnIo(edited, pickedId, body)
                }
                refreshTemplates()
                // The id comes from the saved result, so callers get the stored template's id even
                // when pickedId was null.
                onDone(saved.id)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "saveComposedTemplate", pickedId); onError()
            } catch (e: Exception) { reportApi(e, "saveComposedTemplate", pickedId); onError() }
        }
    }

    /** Delete a saved template, then refresh the list. */
    fun deleteTemplate(id: String, onDone: () -> Unit = {}, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteTemplateOnIo(id) }
                refreshTemplates()
                onDone()
            } catch (e: ApiException) {
                // A 401 skips reporting and onError, including the empty default handler.
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "deleteTemplate", id)
                onError(e.displayMessage)
            } catch (e: Exception) { reportApi(e, "deleteTemplate", id); onError(null) }
        }
    }

    /** Switch the note [id] to the template [templateId]. */
    fun switchNoteTemplate(
        id: String,
        templateId: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { switchNoteTemplateOnIo(id, templateId) }
                // Unlike the template calls, nothing is refreshed after the switch.
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "switchNoteTemplate", id)
                onError()
            } catch (e: Exception) { reportApi(e, "switchNoteTemplate", id); onError() }
        }
    }

    /** Fetch the user's collections into the collection list. */
    fun refreshCollections() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { refreshCollectionsOnIo() }
                _collections.value = list
            } catch (e: ApiException) {
                // No callback is taken here: on any failure the previous list is kept, and a 401
                // signs the user out without reporting.
                if (e.httpStatus == 401) Session.signOut()
                else reportApi(e, "refreshCollections")
            } catch (e: Exception) { reportApi(e, "refreshCollections") }
        }
    }

    /** Clear the open collection, then load collection [id] into it.
     *  A 401 signs the user out; any other failure runs [onError]. */
    fun fetchCollection(id: String, onError: () -> Unit = {}) {
        // Cleared before the request starts so the previous collection is never shown while this
        // one loads; after any failure it stays null.
        _openCollection.value = null
        viewModelScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) { fetchCollectionOnIo(id) }
                _openCollection.value = detail
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "fetchCollection", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "fetchCollection", id)
                onError()
            }
        }
    }
}
