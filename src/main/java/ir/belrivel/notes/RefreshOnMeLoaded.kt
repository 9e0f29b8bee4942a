package ir.belrivel.notes

import ir.belrivel.notes.net.ApiClient

/** Refresh gifts and the message inbox once a logged-in user's profile has loaded. */
internal fun MainActivity.refreshOnMeLoaded(loggedIn: Boolean, me: ApiClient.Me?) {
    // Both a login and a loaded profile are needed; otherwise nothing is refreshed.
    if (!loggedIn || me == null) return
    giftViewModel.onMeLoaded()
    messagesViewModel.refreshInbox()
}
