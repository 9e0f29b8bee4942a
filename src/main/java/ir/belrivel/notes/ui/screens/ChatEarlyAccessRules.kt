@file:JvmName("ChatEarlyAccessStateKt")

package ir.belrivel.notes.ui.screens

/**
 * Matched by exact, case-sensitive equality against each earlyAccess entry.
 */
internal const val FEATURE_LIBRARY_CHAT = "library_chat"

// Pure: being on the early-access list wins, then the in-flight request,
// then an error, otherwise the user can join.
internal fun chatEarlyAccessState(
    earlyAccess: List<String>,
    working: Boolean,
    error: String?,
): ChatEarlyAccessState = when {
    FEATURE_LIBRARY_CHAT in earlyAccess -> ChatEarlyAccessState.Joined
    working -> ChatEarlyAccessState.Working
    // Reached only when not working, so an in-flight retry hides the previous error.
    error != null -> ChatEarlyAccessState.Error(error)
    else -> ChatEarlyAccessState.Idle
}
