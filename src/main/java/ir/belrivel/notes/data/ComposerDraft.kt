package ir.belrivel.notes.data

/** A template form in progress: the picked template id, if any, and the form values. */
data class ComposerDraft(val pickedId: String?, val form: TemplateFormValue)
