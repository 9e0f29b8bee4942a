package ir.belrivel.notes.ui.gifts

import ir.belrivel.notes.net.ApiClient

/** One gift awaiting attention, plus which of the two server lists it came from. */
data class GiftQueueEntry(val kind: GiftKind, val item: ApiClient.GiftItem)
