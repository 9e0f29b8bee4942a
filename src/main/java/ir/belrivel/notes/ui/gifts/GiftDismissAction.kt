/*
 * Models the ways a gift can be dismissed as a sealed set: three variants carry the gift item,
 * while Ignore carries nothing.
 */
package ir.belrivel.notes.ui.gifts

import ir.belrivel.notes.net.ApiClient

/** Actions for dismissing a gift. */
sealed interface GiftDismissAction {
    data class Celebrate(val item: ApiClient.GiftItem) : GiftDismissAction
    data class MarkHandled(val item: ApiClient.GiftItem) : GiftDismissAction

    data class Snooze(val item: ApiClient.GiftItem) : GiftDismissAction

    data object Ignore : GiftDismissAction
}
