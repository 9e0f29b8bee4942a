package ir.belrivel.notes.ui.gifts

import ir.belrivel.notes.net.ApiClient

/** A per-gift claim state override layered over the synced item. */
sealed interface GiftOverride {
    /**
     * Declared here so every state, including Failed, exposes the gift it overrides.
     */
    val item: ApiClient.GiftItem

    /** A claim for this gift is in flight. */
    data class Claiming(override val item: ApiClient.GiftItem) : GiftOverride

    /** The claim succeeded. */
    data class Claimed(override val item: ApiClient.GiftItem) : GiftOverride

    /** The claim failed with the given [outcome]. */
    data class Failed(override val item: ApiClient.GiftItem, val outcome: GiftClaimOutcome) : GiftOverride
}
