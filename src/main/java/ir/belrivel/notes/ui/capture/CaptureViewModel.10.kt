package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.TasksRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Task refresh, toggle, text and tag update actions, each run on a background context;
// API errors are reported, or the session is ended on a 401 response.
class CaptureViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _taskTags = MutableStateFlow<List<String>>(emptyList())

    private fun loadTaskList() = TasksActions.loadTasks(getApplication())

    private fun loadTaskTags() = TasksActions.loadTaskTags(getApplication())

    private suspend fun applyToggle(id: String, done: Boolean) =
        TasksActions.toggleTask(getApplication(), id, done)

    private suspend fun applyTextUpdate(id: String, text: String) =
        TasksActions.updateTaskText(getApplication(), id, text)

    private suspend fun applyTagsUpdate(id: String, tags: List<String>) =
        TasksActions.updateTaskTags(getApplication(), id, tags)

    fun refreshTasks() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { loadTaskList() }
                // The server list replaces the whole repository. On any failure the old list
                // stays.
                TasksRepository.setAll(list)
            } catch (e: ApiException) {
                // A 401 ends the session. Every other error is only reported.
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTasks")
            } catch (e: Exception) {
                reportApi(e, "refreshTasks")
            }
        }
    }

    fun refreshTaskTags() {
        viewModelScope.launch {
            try {
                // On failure the previous tag list is kept.
                _taskTags.value = withContext(Dispatchers.IO) { loadTaskTags() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTaskTags")
            } catch (e: Exception) {
                reportApi(e, "refreshTaskTags")
            }
        }
    }

    fun toggleTask(id: String, done: Boolean, onError: () -> Unit = {}) {
        // An id not in the repository is ignored: nothing is tracked, changed or sent.
        val before = TasksRepository.find(id) ?: return
        PostHogAnalytics.taskToggled(done)
        // The local copy is flipped before the request so the checkbox responds at once. `before`
        // is kept so it can be put back if the request fails.
        TasksRepository.upsert(before.copy(done = done))
        viewModelScope.launch {
            try {
                // The server's returned task overwrites the optimistic copy.
                val task = withContext(Dispatchers.IO) { applyToggle(id, done) }
                TasksRepository.upsert(task)
            } catch (e: ApiException) {
                // A 401 ends the session without rolling back or calling onError. The optimistic
                // state is left as is.
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "toggleTask")
                TasksRepository.upsert(before)
                onError()
            } catch (e: Exception) {
                reportApi(e, "toggleTask")
                TasksRepository.upsert(before)
                onError()
            }
        }
    }

    fun updateTaskText(id: String, text: String, onError: () -> Unit = {}) {
        // Blank text is dropped before any request, and onError is not called.
        if (text.isBlank()) return
        viewModelScope.launch {
            try {
                // There is no optimistic update here. The repository changes only once the server
                // returns the task.
                val task = withContext(Dispatchers.IO) { applyTextUpdate(id, text) }
                TasksRepository.upsert(task)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateTaskText")
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateTaskText")
                onError()
            }
        }
    }

    fun updateTaskTags(id: String, tags: List<String>, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val task = withContext(Dispatchers.IO) { applyTagsUpdate(id, tags) }
                TasksRepository.upsert(task)
                refreshTagSuggestions()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateTaskTags")
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateTaskTags")
                onError()
            }
        }
    }

}
