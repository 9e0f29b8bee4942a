/*
 * Renders the outcome of a payment from PaymentResultArgs and the user's account snapshot, holding
 * no state of its own and recomposing from its parameters. A status of "success" selects the check
 * circle and, when the product sku is one of the eight keys in PRODUCTS, that product's name and
 * benefit line; every other case gets a single explanatory line chosen by status. The balance card
 * appears only on success and reads remaining minutes from me. Both the return button and system
 * back call the same onClose.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.billing.StoreCatalog
import ir.belrivel.notes.billing.planResultBenefit
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.CircleTone
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.StatusCircle
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.formatMinutes

// صفحه‌ی نتیجه‌ی پرداخت: دایره‌ی وضعیت (موفق/ناموفق) + عنوان، نام و مزایای خرید یا متن توضیحی،
// موجودیِ فعلی (فقط برای پرداخت موفق) و دکمه‌ی بازگشت. Back سیستمی هم همان onClose را صدا می‌زند.

private data class Bought(val name: String, val benefit: String)

// برچسب پلن/بسته برای یک sku: planId یا kind محصولِ کاتالوگ؛ اگر محصول پیدا نشود، خودِ sku.
fun paymentPlanLabel(sku: String): String =
    (StoreCatalog.plans + StoreCatalog.packs).firstOrNull { it.sku == sku }?.let { it.planId ?: it.kind } ?: sku

/**
 * Maps a sku to its display name and benefit line; a sku missing from this map falls back to the
 * generic success text in PaymentResultScreen.
 */
private val PRODUCTS = mapOf(
    "topup_120" to Bought("بسته ۲ ساعته", "۱۲۰ دقیقه به موجودی شما اضافه شد."),
    "topup_600" to Bought("بسته ۱۰ ساعته", "۶۰۰ دقیقه به موجودی شما اضافه شد."),
    "topup_1200" to Bought("بسته ۲۰ ساعته", "۱۲۰۰ دقیقه به موجودی شما اضافه شد."),
    "topup_6000" to Bought("بسته ۱۰۰ ساعته", "۶۰۰۰ دقیقه به موجودی شما اضافه شد."),
    "plan_starter_30d" to Bought("پلن پایه برای شما فعال شد", planResultBenefit(180)),
    "plan_personal_30d" to Bought("پلن شخصی برای شما فعال شد", planResultBenefit(600)),
    "plan_pro_30d" to Bought("پلن پرو برای شما فعال شد", planResultBenefit(1800)),
    "plan_promax_30d" to Bought("پلن پرو مکس برای شما فعال شد", planResultBenefit(7200)),
)

/**
 * Caps both the balance card and the return button at 320dp, so they keep the same width on wide
 * screens while still filling narrower ones.
 */
val ResultMaxWidth = 320.dp
val ResultTitle = AppType.lg.copy(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
private val ResultSub = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal)

/**
 * دلیلِ ناموفق بودن پرداخت، یا null وقتی status برابر "success" است. "cancelled" همان "cancelled"
 * برمی‌گرداند و هر وضعیت دیگر (از جمله null) "failed".
 */
internal fun paymentFailureReason(status: String?): String? = when (status) {
    "success" -> null
    "cancelled" -> "cancelled"
    else -> "failed"
}

/**
 * Title and subtitle use three-way status logic matching paymentFailureReason: "success",
 * "cancelled", and anything else, including null, treated as a failure.
 */
@Composable
fun PaymentResultScreen(args: PaymentResultArgs, me: ApiClient.Me?, onClose: () -> Unit) {
    val ok = args.status == "success"
    // Looked up for any status, but only read when ok is true; a null product yields null here.
    val bought = args.product?.let { PRODUCTS[it] }
    // Back سیستمی هم مثل دکمه‌ی بازگشت صفحه را می‌بندد.
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        // weight(1f) gives this column all height below the status bar, and spacedBy with
        // CenterVertically centers the group vertically with 16dp gaps.
        Column(
            Modifier.weight(1f).fillMaxWidth().navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // Only success versus not is shown here, so a cancelled payment gets the same close
            // icon and Bad tone as a failure.
            ResultStatusCircle(ok)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (ok) "پرداخت موفق بود" else if (args.status == "cancelled") "پرداخت لغو شد" else "پرداخت ناموفق بود",
                    style = ResultTitle, color = DirD.ink, textAlign = TextAlign.Center,
                )
                when {
                    // Both conditions are needed: a successful payment for an unknown or null sku,
                    // e.g. "topup_999", drops to the generic line below instead.
                    ok && bought != null -> {
                        Text(bought.name, style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                            color = DirD.accent, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
                        Text(bought.benefit, style = ResultSub, color = DirD.ink2,
                            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 2.dp))
                    }
                    else -> Text(
                        if (ok) "خرید شما با موفقیت ثبت شد."
                        else if (args.status == "cancelled") "هر زمان خواستید می‌توانید دوباره تلاش کنید."
                        else "مبلغی از حساب شما کسر نشده است.",
                        style = ResultSub, color = DirD.ink2, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            // remaining is null when me, its entitlements or the value itself is null, which the
            // card shows as a spinner.
            if (ok) ResultBalanceCard(me?.entitlements?.remaining)
            AppButton(
                "بازگشت به حساب کاربری",
                modifier = Modifier.widthIn(max = ResultMaxWidth).fillMaxWidth().padding(top = 8.dp),
                kind = BtnKind.Primary,
            ) { onClose() }
        }
    }
}

@Composable
fun ResultStatusCircle(ok: Boolean) {
    // The icon and tone switch together on the same flag, so the two always agree.
    StatusCircle(icon = if (ok) AppIcons.check else AppIcons.close,
        tone = if (ok) CircleTone.Ok else CircleTone.Bad, size = 24.dp)
}

/**
 * Called only for successful payments; remaining is a minute count passed straight to
 * formatMinutes.
 */
@Composable
fun ResultBalanceCard(remaining: Int?) {
    // SpaceBetween pins the label and the value to opposite ends of the row, with the padding
    // keeping both off the bordered edge.
    Row(
        Modifier.widthIn(max = ResultMaxWidth).fillMaxWidth()
            .background(DirD.surface, Shapes.card).border(1.dp, DirD.line, Shapes.card)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
    ) {
        // maxLines = 1 with softWrap = false keeps the label on one line even when the card is at
        // its narrowest.
        Text("موجودی فعلی شما", color = DirD.ink2, style = ResultSub, maxLines = 1, softWrap = false)
        if (remaining != null) {
            Text(formatMinutes(remaining), color = DirD.ink,
                style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, softWrap = false)
        } else {
            // The spinner stays until a recomposition supplies a non-null remaining; the row keeps
            // its layout because the label stays in place.
            CircularProgressIndicator(Modifier.size(18.dp), color = DirD.accent, strokeWidth = 2.dp)
        }
    }
}
