package ir.belrivel.notes.ui.account

/**
 * One owned package as shown in the package list. A pure projection of the
 * server's [ApiClient.PackageView]: `kind`/`plan_id` decoded into a Persian
 * label and `expires_at` into a Persian expiry line, built in [livePackages]
 * so the Compose layer only renders.
 */
data class PackageRow(
    val label: String,
    val remaining: Int,
    val minutes: Int,
    val expiryLabel: String,
    /** True when the package carries a real expiry. */
    val expiring: Boolean,
)
