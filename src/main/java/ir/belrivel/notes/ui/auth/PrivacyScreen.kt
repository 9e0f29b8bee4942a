/*
 * Shows a fixed, scrollable privacy policy in Persian as one composable column, with a back link
 * that calls the caller's onBack and a tappable support address that opens an email composer. The
 * three private helpers below each emit a Text with its own Spacers, so the gaps between blocks
 * depend only on the order of the calls. The only state involved is the scroll position held by
 * rememberScrollState.
 */
package ir.belrivel.notes.ui.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

/** صفحهٔ سیاست حفظ حریم خصوصی. */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // Read here during composition because the click lambda further down is not composable and
    // cannot read LocalContext itself.
    val context = LocalContext.current

    // Modifier order matters: background comes before systemBarsPadding, so the colour fills
    // behind the system bars. The horizontal padding is applied outside verticalScroll, so that
    // inset stays fixed while the content scrolls.
    Column(
        Modifier.fillMaxSize().background(DirD.bg).systemBarsPadding().padding(horizontal = Dimens.pad)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(8.dp))
        // Arrangement.Start follows the layout direction, so under a right-to-left locale the back
        // link sits on the right edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // clickable comes before padding, so the 8dp vertical padding falls inside the touch
            // area and enlarges the tap target beyond the text itself.
            Text("‹ بازگشت", Modifier.clickable(onClick = onBack).padding(vertical = 8.dp), color = DirD.accent, style = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium))
        }
        Spacer(Modifier.height(8.dp))
        Text("سیاست حفظ حریم خصوصی آواژه", color = DirD.ink, style = AppType.xl.copy(fontSize = 22.sp))

        // The intro paragraph has no sectionTitle in front of it, so this spacer supplies its top
        // gap. Below it, paragraph adds 8dp and the next sectionTitle adds 24dp, giving a 32dp gap
        // before each new section.
        Spacer(Modifier.height(16.dp))
        paragraph("آواژه برای این ساخته شده که حرف‌ها، کلاس‌ها و فکرهایت را به یادداشت مرتب، خلاصه و فهرست کارها تبدیل کند و همیشه در دسترست نگه دارد. برای این کار صدا و ویس فارسی را هم به متن پیاده می‌کند. ما فقط اطلاعاتی را می‌گیریم که برای همین کار لازم است، نه بیشتر.")

        // Each section is a sectionTitle followed by subheading and paragraph pairs. A paragraph's
        // 8dp plus the next subheading's 14dp leaves 22dp between entries.
        sectionTitle("چه اطلاعاتی از تو می‌گیریم؟")
        subheading("شماره موبایل")
        paragraph("شماره موبایلت برای ساخت حساب و فرستادن کد ورود استفاده می‌شود. بدون شماره موبایل نمی‌توانیم حساب تو را بشناسیم یا ورود امن را انجام بدهیم.")
        subheading("کد یک‌بارمصرف")
        paragraph("کدی که برای ورود دریافت می‌کنی فقط برای تأیید ورود استفاده می‌شود. این کد به‌صورت هش‌شده و موقت ذخیره می‌شود و بعد از مدت کوتاهی دیگر قابل استفاده نیست.")
        subheading("اطلاعات دستگاه و ورود")
        paragraph("توکن دستگاه، نوع پلتفرم (اندروید یا وب) و منبع نصب، مثلا کافه‌بازار، ذخیره می‌شود. این اطلاعات کمک می‌کند وارد حساب بمانی، پشتیبانی بهتری بگیری و ما آمار ساده‌ای از استفاده اپ داشته باشیم.")
        subheading("فایل صوتی ضبط‌شده یا آپلودشده")
        paragraph("وقتی صدا ضبط یا آپلود می‌کنی، فایل صوتی فقط برای ساخت یادداشت و پیاده‌سازی متن پردازش می‌شود. بعد از پردازش، فایل صوتی حذف می‌شود و نگهداری نمی‌شود.")
        subheading("متن و یادداشت‌ها")
        paragraph("متن پیاده‌شده، یادداشت‌ها، عنوان، خلاصه و کارها روی سرورهای ما ذخیره می‌شوند. دلیلش این است که بتوانی یادداشت‌هایت را بین دستگاه‌های مختلف ببینی و مدیریت کنی.")
        subheading("اطلاعات خرید و اشتراک")
        paragraph("اطلاعات خرید و اشتراک برای مدیریت پلن، اعتبار و دقیقه‌های قابل استفاده ذخیره می‌شود.")

        sectionTitle("افزونه‌ی کروم آواژه")
        paragraph("اگر از افزونه‌ی آواژه در مرورگر کروم استفاده کنی، این موارد هم درباره‌ی آن صدق می‌کند.")
        subheading("صدای جلسه")
        paragraph("افزونه فقط وقتی خودت «شروع ضبط» را بزنی، صدای همان تبی را که جلسه در آن پخش می‌شود ضبط می‌کند و هیچ‌وقت خودبه‌خود ضبط را شروع نمی‌کند. این صدا ممکن است صدای شرکت‌کننده‌های دیگر جلسه را هم داشته باشد. گفتن به آن‌ها و گرفتن رضایتشان با توست.")
        subheading("میکروفون")
        paragraph("اگر اجازه بدهی، صدای میکروفون خودت هم کنار صدای جلسه ضبط می‌شود. اجازه‌ی میکروفون فقط با زدن دکمه درخواست می‌شود و می‌توانی بدون آن، فقط صدای جلسه را ضبط کنی.")
        subheading("نگهداری روی دستگاه")
        paragraph("ضبط تا وقتی کامل آپلود نشده، روی همان مرورگر نگه داشته می‌شود تا اگر مرورگر بسته شد از دست نرود. بعد از آپلود، از روی دستگاه پاک می‌شود. اگر آپلود انجام نشود، ضبط روی دستگاه می‌ماند تا خودت دوباره بفرستی یا پاکش کنی.")
        subheading("ورود")
        paragraph("افزونه از همان ورودی استفاده می‌کند که در app.notesapp.example داری و شماره، کد یا رمز جداگانه‌ای از تو نمی‌گیرد. برای یادداشتی که با افزونه ساخته می‌شود، ثبت می‌شود که با افزونه و با کدام نسخه‌ی آن ضبط شده است.")
        subheading("تشخیص صدای خودت")
        paragraph("افزونه روی همان دستگاه ثبت می‌کند میکروفونت چه زمان‌هایی فعال بوده، تا حرف‌های خودت در یادداشت با برچسب «شما» مشخص شود. این زمان‌بندی از دستگاه خارج نمی‌شود و فقط خود برچسب در یادداشت ذخیره می‌شود.")
        subheading("گزارش خطا")
        paragraph("اگر افزونه به خطا بخورد، یک گزارش فنی از همان خطا، همراه نسخه‌ی افزونه و مرورگر، برای رفع مشکل به سامانه‌ی پایش خطای آواژه فرستاده می‌شود. این گزارش شماره، صدا یا متن یادداشت‌هایت را ندارد.")
        subheading("چه چیزی را جمع نمی‌کند")
        paragraph("افزونه تاریخچه‌ی مرور، محتوای صفحه‌ها یا آدرس سایت‌هایی را که باز می‌کنی جمع‌آوری نمی‌کند. تغییر آیکون افزونه در صفحه‌های جلسه را خود مرورگر انجام می‌دهد و آدرس صفحه به افزونه داده نمی‌شود.")

        sectionTitle("چه اطلاعاتی را نمی‌گیریم؟")
        paragraph("آواژه این اطلاعات را از تو نمی‌خواهد و جمع‌آوری نمی‌کند: کد ملی، نام و نام خانوادگی، ایمیل، آدرس.")

        sectionTitle("اطلاعاتت چطور استفاده می‌شود؟")
        paragraph("ما از اطلاعات تو فقط برای اجرای قابلیت‌های آواژه استفاده می‌کنیم: ورود به حساب، ساخت یادداشت از صدا و متن، خلاصه و مرتب‌کردن یادداشت‌ها، هم‌گام‌سازی بین دستگاه‌ها، مدیریت اشتراک و پشتیبانی.")
        paragraph("اطلاعات تو فروخته نمی‌شود و برای استفاده شخص ثالث در اختیار کسی قرار نمی‌گیرد.")

        sectionTitle("پردازش صدا و متن")
        paragraph("برای ساخت یادداشت، صدا را به متن پیاده می‌کنیم و متن را خلاصه و مرتب می‌کنیم؛ برای این کار از سرویس‌های تخصصی تبدیل گفتار به نوشتار و هوش مصنوعی استفاده می‌کنیم. این سرویس‌ها اطلاعات را فقط برای ارائه همین قابلیت پردازش می‌کنند.")

        sectionTitle("امنیت اطلاعات")
        paragraph("اطلاعات تو روی سرورهای ما نگهداری می‌شود. رمزها، کدهای ورود و اطلاعات حساس به‌صورت هش‌شده ذخیره می‌شوند. ما متعهدیم از اطلاعاتت محافظت کنیم و از آن سوءاستفاده نکنیم.")

        sectionTitle("دسترسی یا حذف اطلاعات")
        paragraph("هر زمان خواستی به اطلاعاتت دسترسی داشته باشی، یا درخواست حذف حساب و داده‌هایت را بدهی، به ما پیام بده:")
        // The address is shown as accent-coloured text that acts as a link, since Text has no
        // built-in link handling here.
        Text(
            SUPPORT_EMAIL,
            Modifier.padding(top = 4.dp).clickable {
                // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email,
                // and the address is prefilled as the recipient.
                val intent = Intent(
                    Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL"),
                )
                // When no app handles mailto, startActivity throws. runCatching swallows that and
                // any other failure, so the tap does nothing instead of crashing the screen.
                runCatching { context.startActivity(intent) }
            },
            color = DirD.accent, style = AppType.md,
        )

        // Extra space at the end so the last line does not sit against the bottom edge when
        // scrolled fully down.
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Used both as the visible text and inside the mailto URI, so changing it here updates both
 * together.
 */
private const val SUPPORT_EMAIL = "hello@notesapp.example"

/**
 * Adds 24dp above and 8dp below the title, so the larger top gap visually separates sections from
 * the paragraph before them.
 */
@Composable
private fun sectionTitle(s: String) {
    Spacer(Modifier.height(24.dp))
    Text(s, color = DirD.ink, style = AppType.lg.copy(fontSize = 18.sp))
    Spacer(Modifier.height(8.dp))
}

/**
 * Uses a smaller 14dp gap above and 6dp below, so a subheading groups closely with the paragraph
 * that follows it.
 */
@Composable
private fun subheading(s: String) {
    Spacer(Modifier.height(14.dp))
    Text(s, color = DirD.ink, style = AppType.md)
    Spacer(Modifier.height(6.dp))
}

/**
 * Adds no space above, so its top gap comes from whatever was emitted before it. The 32sp line
 * height at a 16sp font gives double-spaced lines for easier reading of the long Persian text.
 */
@Composable
private fun paragraph(s: String) {
    Text(s, color = DirD.ink2, style = AppType.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 32.sp))
    Spacer(Modifier.height(8.dp))
}
