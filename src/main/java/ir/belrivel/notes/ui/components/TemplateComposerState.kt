package ir.belrivel.notes.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.ComposerDraft
import ir.belrivel.notes.data.ComposerOutcome
import ir.belrivel.notes.data.blockReason
import ir.belrivel.notes.data.draftFromTemplate
import ir.belrivel.notes.data.emptyDraft
import ir.belrivel.notes.data.outcomeOf
import ir.belrivel.notes.data.saveBody
import ir.belrivel.notes.data.savedEventOf
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.templates.BlockUndoHost

/**
 * All the mutable state of a template composer session, in one place.
 *
 * Compose reads these directly: every field is snapshot state.
 */
class TemplateComposerState(initial: ComposerDraft, private val presets: List<BlockPreset>) {
  var draft by mutableStateOf(initial)
  internal var pristine by mutableStateOf(initial)

  /** Reseed generation, incremented on every pick (including an unchanged
   *  re-pick) so the editor can re-key on it. */
  internal var session by mutableIntStateOf(0)

  var error by mutableStateOf<String?>(null)
    internal set
  var saving by mutableStateOf(false)          // blocks a second confirm while a save is in flight
    internal set
  internal var customizing by mutableStateOf(false)
  private var confirmedDraft: ComposerDraft = initial  // the draft a running save was started from

  val undoHost = BlockUndoHost()

  /**
   * Compared by equals against pristine, which pick resets, so a freshly picked draft reads as
   * clean until it is edited.
   */
  val dirty: Boolean get() = draft != pristine

  internal fun pick(template: ApiClient.Template?) {
    draft = if (template == null) emptyDraft(presets)
            // falls back to an empty draft when the template can't be turned into one
            else draftFromTemplate(template, presets)
              ?: emptyDraft(presets)
    pristine = draft   // a freshly picked draft starts out clean
    session += 1
    error = null
  }

  fun confirm(
    templates: List<ApiClient.Template>,
    context: String,
    onSave: (ComposedTemplate, onFail: () -> Unit, onOk: (id: String) -> Unit) -> Unit,
    onDone: (templateId: String) -> Unit,
  ) {
    // the picked template, if it is still among the latest templates
    val template = draft.pickedId?.let { id -> templates.find { it.id == id } }
    // Returns without effect while a block reason applies or a save is still running, so repeated
    // confirms never start a second save.
    if (blockReason(draft, template) != null || saving) return
    error = null
    val outcome = outcomeOf(draft, template)
    // an unchanged pick needs no save
    if (outcome == ComposerOutcome.Picked) { confirmFinish(outcome, this, context, onDone, draft.pickedId!!); return }
    // Set before onSave runs, so a confirm that arrives before either callback returns at the
    // check above. Both callbacks clear it again.
    saving = true
    confirmedDraft = draft
    onSave(
      ComposedTemplate(outcome == ComposerOutcome.Edited, draft.pickedId, saveBody(draft)),
      { saving = false; error = "قالب ذخیره نشد. دوباره تلاش کن." },
      { id -> saving = false; confirmFinish(outcome, this, context, onDone, id) },
    )
  }

  private companion object {
    /** Finishes a confirm: reports the save (unless the template was only picked)
     *  and the confirmation, then hands the template id to [onDone]. */
    private fun confirmFinish(
      outcome: ComposerOutcome,
      state: TemplateComposerState,
      context: String,
      onDone: (String) -> Unit,
      id: String,
    ) {
      // The event reads the draft as it was when confirm began, so edits made during the save are
      // not included.
      if (outcome != ComposerOutcome.Picked) PostHogAnalytics.templateSaved(savedEventOf(state.confirmedDraft.form))
      // For an unchanged pick, onDone receives the picked id. Otherwise it receives the id that
      // onSave returned.
      PostHogAnalytics.templateComposerConfirmed(context, outcome.wire); onDone(id)
    }
  }
}
