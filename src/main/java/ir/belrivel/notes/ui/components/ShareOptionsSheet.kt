/*
 * Builds a dismissible sharing sheet with two rows, a private link and public publishing, each of
 * which can be switched off by its enabled flag. ShareOptionsSheet picks each row's subtitle,
 * action text, badge and click handler from its flags, and ShareRow passes these on to OptionRow.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/** گزینه‌های اشتراک یک یادداشت. */
@Composable
fun ShareOptionsSheet(
    published: Boolean,
    onPublic: () -> Unit,
    onDismiss: () -> Unit,
    /** فعال بودن لینک خصوصی. */
    privateEnabled: Boolean = true,
    onPrivate: (() -> Unit)? = null,
    /** فعال بودن انتشار عمومی. */
    publicEnabled: Boolean = true,
) {
    // The header's close action calls close with onDismiss as its argument; it is remembered with
    // close and onDismiss as keys, so it is rebuilt only when one of them changes.
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader("اشتراک‌گذاری", onClose = remember(close, onDismiss) { { close(onDismiss) } })

        // Rows sit 8dp apart. The public row's action text and badge follow published even when
        // publicEnabled is false.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // لینک خصوصی؛ در حالت غیرفعال کلیک کاری نمی‌کند
            ShareRow(
                icon = AppIcons.lock,
                title = "لینک خصوصی",
                subtitle = if (privateEnabled) "فقط کسی که لینک را دارد می‌بیند" else "برای مجموعه‌ها هنوز فعال نیست",
                actionText = if (privateEnabled) "ساخت لینک" else "به‌زودی",
                enabled = privateEnabled,
                onClick = if (privateEnabled) onPrivate else null,
            )
            // انتشار عمومی؛ برچسب «منتشرشده» فقط برای یادداشتِ منتشرشده
            ShareRow(
                icon = AppIcons.globe,
                title = "انتشار عمومی",
                subtitle = if (publicEnabled)
                    "صفحه‌ای عمومی که در گوگل هم پیدا می‌شود"
                else
                    "پس از آماده‌شدن یادداشت فعال می‌شود",
                actionText = if (published) "مدیریت" else "انتشار",
                enabled = publicEnabled,
                badge = if (published) "منتشرشده" else null,
                onClick = if (publicEnabled) onPublic else null,
            )
        }
    }
}

/**
 * A non-null badge becomes trailing OptionBadge content; a null badge leaves the row with no
 * trailing content.
 */
@Composable
private fun ShareRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionText: String,
    enabled: Boolean,
    badge: String? = null,
    onClick: (() -> Unit)?,
) {
    // OptionRow always gets a non-null click lambda, which does nothing when onClick is null; it
    // is remembered with onClick as its key.
    OptionRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        actionText = actionText,
        enabled = enabled,
        trailing = badge?.let {
            { OptionBadge(it, DirD.okWeak, Color(0xFF067647)) }
        },
        onClick = remember(onClick) { { onClick?.invoke() } },
    )
}
