package ir.belrivel.notes.ui.account

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.util.jalaliDayMonth

/**
 * Plan ids missing from this map fall back to the bare generic plan label in labelOf.
 */
private val PLAN_NAMES = mapOf("starter" to "پایه", "personal" to "شخصی", "pro" to "پرو", "promax" to "پرو مکس")

/**
 * Filters out fully-consumed packages and projects the rest into [PackageRow]s,
 * ordered by expiry: a real expiry first (earliest on top), never-expiring
 * packages after, and among equal expiries top-ups after other kinds. [now]
 * defaults to the current time.
 */
fun livePackages(
    packages: List<ApiClient.PackageView>,
    now: Long = System.currentTimeMillis(),
): List<PackageRow> =
    packages
        .filter { it.remaining > 0 }
        .sortedWith(
            compareBy<ApiClient.PackageView> { if (it.expiresAt == 0L) Long.MAX_VALUE else it.expiresAt }
                .thenBy { if (it.kind == "topup") 1 else 0 }, // top-ups sort after other kinds
        ).map { pkg ->
            PackageRow(
                label = labelOf(pkg),
                remaining = pkg.remaining,
                minutes = pkg.minutes,
                expiryLabel = expiryLabel(pkg, now),
                expiring = pkg.expiresAt != 0L,
            )
        }

/** Top-up, sign-up gift or plan label; a gifted plan also names its sender. */
private fun labelOf(p: ApiClient.PackageView): String =
    when (p.kind) {
        "topup" -> "بسته ساعت"
        "grant" -> "هدیه\u200cی ثبت\u200cنام"
        else -> {
            // A null or unknown planId still yields the generic plan word instead of failing.
            val plan = PLAN_NAMES[p.planId].let { if (it == null) "پلن" else "پلن $it" }
            val sender = p.giftSenderName
            if (sender != null) "هدیه\u200cی $sender · $plan" else plan
        }
    }

private fun expiryLabel(p: ApiClient.PackageView, now: Long): String =
    when {
        // Zero means "never expires" and is checked first, since 0 - now would otherwise read as
        // expired.
        p.expiresAt == 0L -> "بدون انقضا"
        // Expired packages with units left are still listed, because only remaining is filtered,
        // and they sort to the top.
        p.expiresAt - now <= 0L -> "منقضی شده"
        else -> "اعتبار تا ${jalaliDayMonth(p.expiresAt)}"
    }
