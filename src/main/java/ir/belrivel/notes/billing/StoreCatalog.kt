/*
 * Builds the fixed lists of monthly plans and minute top-ups for sale, each a StoreProduct priced
 * in toman with the minutes it grants. Both lists are built once, on first use of the object, and
 * isDirect decides whether each gets a fourth, largest entry.
 */
package ir.belrivel.notes.billing

/**
 * The purchase catalog, priced in **toman**.
 *
 * The monthly packs (`plan_<id>_30d`) and the hour top‑ups (`topup_<minutes>`).
 * The largest plan and the largest top‑up are only offered by the direct
 * provider.
 */
object StoreCatalog {

    private const val PERSONAL_USE = "برای دانشجویان، پژوهشگران و فریلنسرها"
    private const val PROMAX_USE = "برای تیم‌ها و افراد پرمشغله"
    private const val PRO_USE = "برای مدیران، خبرنگاران و تولیدکنندگان محتوا"
    private const val STARTER_USE = "برای استفاده‌ی گاه‌به‌گاه"
    private const val TOPUP_USE = "به موجودی اضافه می‌شود، بدون انقضا"

    private val provider = "direct"
    /**
     * This flag is read only while building plans and packs below: it adds plan_promax_30d and
     * topup_6000, so each list holds three items when false and four when true.
     */
    private val isDirect = provider == "direct"

    val plans: List<StoreProduct> = buildList {
        add(StoreProduct("plan_starter_30d", "planpack", "starter", "پایه", "۳ ساعت (۳۰ روزه)", priceToman = 390_000, use = STARTER_USE, minutes = 180))
        // The minutes value matches the label: ten hours is 600 minutes, the same amount topup_600
        // sells for 900,000.
        add(StoreProduct("plan_personal_30d", "planpack", "personal", "شخصی", "۱۰ ساعت (۳۰ روزه)", priceToman = 1_150_000, hot = true, badge = "محبوب", use = PERSONAL_USE, minutes = 600))
        add(StoreProduct("plan_pro_30d", "planpack", "pro", "پرو", "۳۰ ساعت (۳۰ روزه)", priceToman = 3_050_000, use = PRO_USE, minutes = 1800))
        if (isDirect) add(StoreProduct("plan_promax_30d", "planpack", "promax", "پرو مکس", "۱۲۰ ساعت (۳۰ روزه)", priceToman = 7_800_000, use = PROMAX_USE, minutes = 7200))
    }

    val packs: List<StoreProduct> = buildList {
        // planId stays null for top-ups, which belong to no plan.
        add(StoreProduct("topup_120", "topup", null, "بسته ۲ ساعته", "۱۲۰ دقیقه", priceToman = 210_000, use = TOPUP_USE, minutes = 120))
        add(StoreProduct("topup_600", "topup", null, "بسته ۱۰ ساعته", "۶۰۰ دقیقه", priceToman = 900_000, hot = true, badge = "پیشنهاد", use = TOPUP_USE, minutes = 600))
        add(StoreProduct("topup_1200", "topup", null, "بسته ۲۰ ساعته", "۱۲۰۰ دقیقه", priceToman = 1_660_000, use = TOPUP_USE, minutes = 1200))
        if (isDirect) add(StoreProduct("topup_6000", "topup", null, "بسته ۱۰۰ ساعته", "۶۰۰۰ دقیقه", priceToman = 7_900_000, use = TOPUP_USE, minutes = 6000))
    }
}
