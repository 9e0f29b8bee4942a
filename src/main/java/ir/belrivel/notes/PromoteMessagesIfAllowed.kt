package ir.belrivel.notes

/**
 * Hands the promotion decision to [MessagesViewModel.maybePromote].
 */
fun promoteMessagesIfAllowed(activity: MainActivity, promoteAllowed: Boolean) {
    // The flag passes through unchanged; the view model makes the decision.
    activity.messagesViewModel.maybePromote(promoteAllowed)
}
