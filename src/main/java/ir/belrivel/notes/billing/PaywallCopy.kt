package ir.belrivel.notes.billing

import ir.belrivel.notes.util.fa

/** The 30-day validity line for the plan list. */
const val PLANS_SUBCOPY = "هر پلن ۳۰ روز اعتبار داره. هر وقت تموم شد، پلن بعدی رو بخر؛ ۳۰ روزش از همون روز شروع می‌شه."

/** The account tab's caption for buying — states the mechanic. */
const val ACCOUNT_BUY_CAPTION = "هر پلن ۳۰ روز اعتبار داره و ساعت‌هاش به موجودیت اضافه می‌شه"

/** The subscriber-branch CTA heading + subline. */
const val SUBSCRIBER_HEADING = "ساعت بیشتر لازم داری؟"
const val SUBSCRIBER_SUBCOPY = "هر پلن تازه ۳۰ روز اعتبار داره و ساعت‌هاش به موجودی فعلیت اضافه می‌شه."

/** The recommended plan. Matched by sku, never list order. */
const val RECOMMENDED_PLAN_SKU = "plan_pro_30d"

/** Title and message for confirming a plan purchase; notes that a live plan stays unchanged. */
fun purchaseConfirmCopy(name: String, minutes: Int, hasLivePlan: Boolean): ConfirmCopy {
    // planHours rounds half up: 90 minutes gives 2 hours, 150 gives 3, and under 30 gives 0. So
    // this message can state zero hours.
    val message = "اشتراک یک‌ماهه‌ی " + planHours(minutes) + " ساعته." +
        (if (hasLivePlan) " اشتراک فعلیت هم بدون تغییر می‌مونه." else "")
    return ConfirmCopy("خرید پلن $name", message)
}

/** The benefit line for a plan purchase: hours of recording with 30 days of validity. */
fun planResultBenefit(minutes: Int): String = "${planHours(minutes)} ساعت ضبط، با ۳۰ روز اعتبار"

/** Minutes as whole hours in Persian digits, rounded to the nearest hour. */
fun planHours(minutes: Int) = fa(Math.round(minutes / 60.0).toInt())
/** The recommended plan from the list, matched by sku. Null when it isn't in the list. */
fun recommendedPlan(plans: List<StoreProduct>): StoreProduct? =
    plans.firstOrNull { it.sku == RECOMMENDED_PLAN_SKU }

/** The single hero slot for the free account tab: the recommended plan, or null for any other
 *  state. */
fun freePlanHero(plans: List<StoreProduct>, state: String): StoreProduct? =
    if (state == "free") recommendedPlan(plans) else null
