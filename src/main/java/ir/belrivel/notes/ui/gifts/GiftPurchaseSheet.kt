/*
 * Shows a sheet explaining that gifts are bought on the web, followed by a single full-width
 * button for opening the browser. Both ways out of the sheet, the header's close control and the
 * button, hand their callback to the sheet's close function rather than invoking it directly.
 */
package ir.belrivel.notes.ui.gifts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppSheet
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.SheetHeader
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/** Web page where gifts are bought; the app opens it in the browser. */
const val GIFT_NEW_URL = "https://app.notesapp.example/gifts/new"

/** «Buy a gift» — a notice, then an explicit action that opens the browser. */
@Composable
fun GiftPurchaseSheet(
    onOpenBrowser: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Whichever exit is used, its callback is passed to close, so the caller's onDismiss or
    // onOpenBrowser runs through the sheet.
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader("خرید هدیه برای دوستان", onClose = { close(onDismiss) })
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                "خرید هدیه در نسخه\u200cی وب دفترک انجام می\u200cشود. صفحه\u200cی هدیه در مرورگرت باز می\u200cشود؛ اگر آنجا وارد نشده\u200cای، با همین شماره وارد شو.",
                style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp),
                color = DirD.ink2,
            )
            // The click passes onOpenBrowser to close, so the browser opens only after an explicit
            // tap.
            AppButton(
                "باز کردن در مرورگر",
                Modifier.fillMaxWidth(),
                BtnKind.Primary,
                null,
                true,
                onClick = { close(onOpenBrowser) },
            )
        }
    }
}
