/*
 * Renders a dismissible card that offers to resume an unfinished plan purchase. It is one
 * stateless composable: an outer shaped Box holds a text column with two inline actions, and a
 * circular close button sits over the top end corner. The caller owns all state, since taps only
 * invoke the passed lambdas. Both the dismiss text and the close button call the same onDismiss.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Card asking the user to resume an unfinished checkout of [planName].
 *
 * [onResume] is invoked from the resume action; [onDismiss] from both the
 * dismiss text and the close button in the top end corner.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UnfinishedCheckoutCard(
    planName: String,
    onResume: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer Box lets the close button overlay the column. Clipping before background makes the
    // fill follow Shapes.card, and the border is drawn with the same shape so the edges match.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(Shapes.card)
            .background(DirD.accentWeak)
            .border(1.dp, DirD.aline, Shapes.card),
    ) {
        // The 44dp end padding keeps the text clear of the close button, which takes 10dp padding
        // plus 28dp size, or 38dp, from the end edge, leaving a 6dp gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 44.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "خریدت کامل نشد",
                color = DirD.ink,
                style = AppType.sm.copy(fontWeight = FontWeight.SemiBold),
            )
            // The plan name is inserted directly into the message, so a long name wraps onto more
            // lines instead of being cut off.
            Text(
                text = "پرداخت پلن $planName نیمه‌کاره ماند. اگر هنوز می‌خواهیش، از همان‌جا ادامه بده.",
                color = DirD.ink2,
                style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal, lineHeight = 19.8.sp),
                modifier = Modifier.padding(top = 2.dp),
            )
            // FlowRow moves the dismiss action onto a second line, 4dp below, when the two actions
            // don't fit side by side. softWrap false and maxLines 1 keep each label whole, so
            // wrapping happens between actions, not inside them.
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Clipping before clickable bounds the ripple to the 8dp rounded shape.
                // Role.Button tells accessibility services that this row is a button.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = onResume),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "ادامه خرید",
                        color = DirD.accent,
                        style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        softWrap = false,
                        maxLines = 1,
                    )
                    // The chevron uses the same accent tint as the label, so the pair reads as one
                    // action.
                    AppIcon(AppIcons.chevronL, size = 12.dp, tint = DirD.accent)
                }
                Text(
                    text = "نه، ممنون",
                    color = DirD.ink2,
                    style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal),
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = onDismiss),
                )
            }
        }
        // Padding comes before size, so the 28dp circular touch target sits 10dp in from the top
        // end corner. The icon has no text, so semantics gives it the same description as the
        // dismiss label.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .size(28.dp)
                .clip(CircleShape)
                .clickable(onClick = onDismiss)
                .semantics { contentDescription = "نه، ممنون" },
            contentAlignment = Alignment.Center,
        ) {
            // The 14dp icon is centred in the 28dp circle, leaving 7dp on each side.
            AppIcon(AppIcons.close, size = 14.dp, tint = DirD.ink3)
        }
    }
}
