package ir.belrivel.notes.ui.capture

/**
 * Decide whether the VPN hint should be visible right now.
 *
 * Visible only when both flags hold and the current time has reached
 * [notBeforeMillis].
 */
fun vpnHintVisibleNow(
    first: Boolean,
    second: Boolean,
    notBeforeMillis: Long,
): Boolean = first && second && System.currentTimeMillis() >= notBeforeMillis
