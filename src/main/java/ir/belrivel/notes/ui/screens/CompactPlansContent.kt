/*
 * Renders the monthly plan list as a section header followed by one entry per catalog plan, in
 * catalog order, with each entry getting the whole plan list and the store prices.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import ir.belrivel.notes.billing.StoreCatalog
import ir.belrivel.notes.billing.StoreProduct
import ir.belrivel.notes.billing.freePlanHero

// The recommended plan is shown as a hero card; every other plan as a compact row.
@Composable
internal fun CompactPlansContent(stateStr: String, storePrices: Map<String, Long>, onSelect: (StoreProduct) -> Unit) {
    val hero = freePlanHero(StoreCatalog.plans, stateStr)
    SectionHeader(
        "پلن ماهانه",
        "هر پلن ۳۰ روز اعتبار داره. هر وقت تموم شد، پلن بعدی رو بخر؛ ۳۰ روزش از همون روز شروع می\u200cشه."
    )
    for (plan in StoreCatalog.plans) {
        // Plans are matched by sku only. A null hero would only match a plan whose own sku is
        // null, if any plan has one.
        if (plan.sku == hero?.sku) {
            PlanHeroCard(plan, StoreCatalog.plans, storePrices, onSelect, "پیشنهاد ما")
        } else {
            CompactProductRow(plan, StoreCatalog.plans, storePrices, onSelect)
        }
    }
}
