package ir.belrivel.notes.ui.gifts

import ir.belrivel.notes.net.ApiClient

/**
 * The gift sheet's work queue: every celebrate entry ahead of every pending one,
 * minus the gifts whose ids are already handled or snoozed.
 */
fun buildGiftQueue(
    inbox: ApiClient.GiftInbox?,
    handled: Set<String>,
    snoozed: Set<String>,
): List<GiftQueueEntry> {
    // A null inbox gives an empty queue; each list keeps its own order, celebrate first.
    val all = inbox?.celebrate.orEmpty().map { GiftQueueEntry(GiftKind.CELEBRATE, it) } +
        inbox?.pending.orEmpty().map { GiftQueueEntry(GiftKind.PENDING, it) }
    // Matching is by id alone, and nothing is deduplicated: celebrate [a, b], pending [c], handled
    // {b} gives [a, c].
    return all.filter { it.item.id !in handled && it.item.id !in snoozed }
}

/**
 * What dismissing the head gift does, given the current [override].
 *
 * • [GiftOverride.Claiming] ⇒ [GiftDismissAction.Ignore].
 * • [GiftOverride.Failed] ⇒ [GiftDismissAction.MarkHandled] on the attempted item rather
 *   than the queue head.
 * • [GiftOverride.Claimed] ⇒ [GiftDismissAction.Celebrate] on the claimed item.
 * • Otherwise the head's kind decides: celebrate entries are celebrated, the rest snoozed.
 */
fun giftDismissAction(head: GiftQueueEntry, override: GiftOverride?): GiftDismissAction =
    when (override) {
        is GiftOverride.Claiming -> GiftDismissAction.Ignore
        is GiftOverride.Failed -> GiftDismissAction.MarkHandled(override.item)
        is GiftOverride.Claimed -> GiftDismissAction.Celebrate(override.item)
        else -> when (head.kind) {
            GiftKind.CELEBRATE -> GiftDismissAction.Celebrate(head.item)
            else -> GiftDismissAction.Snooze(head.item)
        }
    }
