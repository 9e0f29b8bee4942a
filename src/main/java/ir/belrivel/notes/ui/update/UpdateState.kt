package ir.belrivel.notes.ui.update

/** What the update gate is currently showing. */
sealed interface UpdateState {
    /**
     * No update prompt is showing.
     */
    data object None : UpdateState

    /** Resumable prompt: update now, or later. */
    data class Soft(val info: UpdateInfo) : UpdateState

    /** Forced update. The only affordance is Update. */
    data class Force(val info: UpdateInfo) : UpdateState
}
