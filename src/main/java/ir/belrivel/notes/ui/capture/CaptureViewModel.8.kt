package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.data.MoveResult
import ir.belrivel.notes.data.Published
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CaptureViewModel(application: Application) : AndroidViewModel(application) {

    /** A server snapshot of a single collection, used while no local snapshot is available. */
    private val _openCollection = MutableStateFlow<ApiClient.Collection?>(null)

 

    /** Removes [noteId] from a collection, reloads the open snapshot when it is that collection,
     * and refreshes the collection list. A 401 signs the user out. */
    fun removeNoteFromCollection(collectionId: String, noteId: String, onError: () -> Unit = {}) {
            viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) { removeNoteRequest(collectionId, noteId)}
                    val current: ApiClient.Collection? = _openCollection.value
                    // No collection open (null) or a different one open leaves the snapshot
                    // untouched.
                    if (current?.id == collectionId) {
                        val updatedCollection: ApiClient.Collection? = withContext(Dispatchers.IO) { reloadCollection(collectionId) }
                        _openCollection.value =updatedCollection
                    }
                    refreshCollections()
                }
                catch (e: ApiException) {
                    // Sign-out replaces the error callback; onError is not called.
                    if (e.httpStatus == 401) { Session.signOut(); return@launch }
                    reportApi(e, "removeNoteFromCollection", collectionId)
                    onError()
                }
                catch (e: Exception) {
                    reportApi(e, "removeNoteFromCollection", collectionId)
                    onError()
                }
            }
        }

    fun addNotesToCollection(collectionId: String, noteIds: List<String>, onDone: (ApiClient.Collection) -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val updated: ApiClient.Collection = withContext(Dispatchers.IO) { addNotesRequest(collectionId, noteIds) }
                val current: ApiClient.Collection? = _openCollection.value
                // The add response is used directly as the new snapshot, so no second request is
                // needed, unlike removal, which reloads.
                if (current?.id == collectionId) _openCollection.value = updated
                refreshCollections()
                onDone(updated)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "addNotesToCollection", collectionId)
                onError()
            } catch (e: Exception) {
                reportApi(e, "addNotesToCollection", collectionId)
                onError()
            }
        }
    }

    fun moveNoteToCollection(fromId: String, toId: String, noteId: String, onResult: (MoveResult) -> Unit) {
        viewModelScope.launch {

            val result = withContext<MoveResult>(Dispatchers.IO) { moveNoteRequest(toId, noteId, fromId) }
            val cause = when (result) {
                is MoveResult.Failed -> result.error
                is MoveResult.AddedNotRemoved -> result.error
                MoveResult.Moved -> null
            }
            if (cause != null) {
                // A 401 signs out and returns before onResult, so the caller gets no result for
                // this move.
                if (cause is ApiException && cause.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(cause, "moveNoteToCollection", noteId)
            }
            // AddedNotRemoved still changed server state, since the note was added to the target,
            // so the lists are reloaded; only Failed leaves them as they were.
            if (result !is MoveResult.Failed) {
                val currentFrom: ApiClient.Collection? = _openCollection.value
                if (currentFrom?.id == fromId) {refreshOpenCollection(fromId)}
                refreshCollections()
            }
            // Every outcome except a 401 reaches the caller, including partial and failed moves.
            onResult(result)

        }
    }



    // === Publishing ===

    /** Publishes a collection, optionally under [publisherName], reloads its snapshot into the
     * open collection and hands the publish result to [onDone]. */
    fun publishCollection(
        id: String,
        publisherName: String?,
        onDone: (Published) -> Unit,
        onError: (message: String?) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val published: Published = withContext(Dispatchers.IO) { publishRequest(id, publisherName)}
                val refreshed: ApiClient.Collection? = withContext(Dispatchers.IO) { reloadCollection(id) }
                // This replaces whatever collection was open, even one with a different id, unlike
                // the add and remove paths, which check the id first.
                _openCollection.value = refreshed
                onDone(published)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "publishCollection", id)
                onError(e.displayMessage)
            } catch (e: Exception) {
                reportApi(e, "publishCollection", id)
                // Non-API failures carry no message the user can be shown, so null is passed.
                onError(null)
            }
        }
    }

}
