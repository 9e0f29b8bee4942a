/*
 * Turns a plan id into a display name, checking the fixed Persian map first and then the store
 * catalog's title.
 */
package ir.belrivel.notes.billing

/** Persian plan names for the account screen. */
object PlanLabels {
    private val names = mapOf(
        "free" to "رایگان",
        "starter" to "پایه",
        "personal" to "شخصی",
        "pro" to "پرو",
        "promax" to "پرو مکس",
    )

    fun of(planId: String?): String {
        if (planId == null) return ""
        // An id found in neither source is shown as the raw id itself.
        return names[planId] ?: StoreCatalog.plans.firstOrNull { it.planId == planId }?.title ?: planId
    }
}
