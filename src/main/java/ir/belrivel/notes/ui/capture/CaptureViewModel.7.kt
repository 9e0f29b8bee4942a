package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CaptureViewModel(
    app: Application,
) : AndroidViewModel(app) {
    /**
     * Null means no collection is open. Writers replace this only when their id matches, so a
     * refresh never opens a collection by itself.
     */
    private val _openCollection = MutableStateFlow<ApiClient.Collection?>(null)

    fun refreshOpenCollection(id: String) {
        // A collection that is not open is fetched and then dropped.
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        ApiClient.getCollection(id)
                    }
                // Only replace the open collection if the user has not switched to another one meanwhile.
                if (_openCollection.value?.id == id) {
                    _openCollection.value = c
                }
            } catch (e: ApiException) {
                // A 401 signs the user out and returns early, skipping the report and onError, so
                // the caller gets neither callback.
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "refreshOpenCollection", id)
            } catch (e: Exception) {
                reportApi(e, "refreshOpenCollection", id)
            }
        }
    }

    /** Adds a note to a collection and updates the open collection if it is the same one. */
    fun addNoteToCollection(
        collectionId: String,
        noteId: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        ApiClient.addCollectionNote(collectionId, noteId)
                    }
                // The returned collection replaces the open one only when it is the same
                // collection, so a different open collection stays as it is.
                if (_openCollection.value?.id == collectionId) {
                    _openCollection.value = c
                }
                refreshCollections()
                // onDone runs only after the add succeeded and the list refresh was started. It
                // never runs on failure.
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "addNoteToCollection", collectionId)
                onError()
            } catch (e: Exception) {
                reportApi(e, "addNoteToCollection", collectionId)
                onError()
            }
        }
    }

    fun createCollection(
        title: String,
        intro: String?,
        onDone: (ApiClient.Collection) -> Unit,
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        ApiClient.createCollection(
                            title = title.trim().ifBlank { null },
                            intro = intro?.trim()?.ifBlank { null },
                        )
                    }
                refreshCollections()
                // The caller receives the server's collection, which carries the new id.
                onDone(c)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "createCollection")
                onError()
            } catch (e: Exception) {
                reportApi(e, "createCollection")
                onError()
            }
        }
    }

    fun updateCollection(
        id: String,
        title: String,
        intro: String?,
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        ApiClient.updateCollection(
                            id,
                            title = title.trim(),
                            intro = intro?.trim()?.ifEmpty { null },
                        )
                    }
                if (_openCollection.value?.id == id) {
                    _openCollection.value = c
                }
                refreshCollections()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateCollection", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateCollection", id)
                onError()
            }
        }
    }

    fun deleteCollection(
        id: String,
        onDone: () -> Unit = {},
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiClient.deleteCollection(id)
                }
                // The open view is cleared when its collection is deleted, so a removed collection
                // is not left showing.
                if (_openCollection.value?.id == id) _openCollection.value = null
                refreshCollections()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "deleteCollection", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "deleteCollection", id)
                onError()
            }
        }
    }
}
