package ir.belrivel.notes.ui.screens

// The waitlist view state.
internal sealed interface ChatEarlyAccessState {
    data object Idle : ChatEarlyAccessState      // can join
    data object Working : ChatEarlyAccessState   // request in flight
    data object Joined : ChatEarlyAccessState    // on the list
    /**
     * The only state that carries data: the error string passed in.
     */
    data class Error(val message: String) : ChatEarlyAccessState
}
