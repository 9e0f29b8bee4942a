/*
 * Builds the bottom navigation bar from four tab items with a round record button between them.
 * Every tap target goes through the local tap helper, which merges a tab's own callback with the
 * shared onTabClick. When the helper returns null, that target gets no click handler. TabItem
 * draws each side tab and sets its selected state, while the record button is built inline.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * The bottom tab bar: Notes, Tasks, the round Record button in the middle, Chat and Account. The
 * [active] tab is drawn in accent. A tab whose callback is null takes no taps; [onHome] stands in
 * for [onNotes] and [onSettings] for [onAccount] when those are not given, and [onTabClick] runs on
 * every tap. [onBoundsMeasured] receives the bar's bounds in the root, e.g. so menus can stay above
 * it.
 */
@Composable
fun TabBar(
    active: Tab,
    modifier: Modifier = Modifier,
    onNotes: (() -> Unit)? = null,
    onTasks: (() -> Unit)? = null,
    onRecord: (() -> Unit)? = null,
    onChat: (() -> Unit)? = null,
    onAccount: (() -> Unit)? = null,
    onHome: (() -> Unit)? = null,
    onSettings: (() -> Unit)? = null,
    onTabClick: (() -> Unit)? = null,
    onBoundsMeasured: ((Rect) -> Unit)? = null,
) {
    // A tap runs the tab's own callback, then onTabClick; with neither the tab is inert.
    fun tap(own: (() -> Unit)?): (() -> Unit)? =
        if (own == null && onTabClick == null) null else { { own?.invoke(); onTabClick?.invoke() } }
    // Bounds are reported before the background and the navigation-bar padding, so the Rect covers
    // the whole bar, including the inset area. The 1dp line is drawn along the top edge at y = 0.
    // height(64.dp) comes after navigationBarsPadding, so the tabs get the full 64dp above the
    // inset.
    Row(
        modifier
            .fillMaxWidth()
            .then(if (onBoundsMeasured != null) Modifier.onGloballyPositioned { onBoundsMeasured(it.boundsInRoot()) } else Modifier)
            .background(DirD.surface)
            .drawBehind { drawLine(DirD.line, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx()) }
            .navigationBarsPadding()
            .height(64.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onHome is used only when onNotes is null. Only Tab.Notes lights this item.
        TabItem(AppIcons.note, "یادداشت‌ها", active == Tab.Notes, tap(onNotes ?: onHome))
        TabItem(AppIcons.checkSquare, "کارها", active == Tab.Tasks, tap(onTasks))
        // The record button has no active state, since active never affects it. A null result
        // leaves the circle drawn but untappable.
        val record = tap(onRecord)
        // The weighted wrapper takes the same one-fifth share of width as each tab, so the 52dp
        // circle sits centred in the middle slot.
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // The circle is clipped before clickable, so the ripple stays round. Its content
            // description is set even when it takes no taps.
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(DirD.accent, CircleShape)
                    .then(if (record != null) Modifier.clickable(role = Role.Button, onClick = record) else Modifier)
                    .semantics { contentDescription = "ضبط" },
                contentAlignment = Alignment.Center,
            ) { AppIcon(AppIcons.mic, 24.dp, DirD.accentInk) }
        }
        TabItem(AppIcons.chat, "گفتگو", active == Tab.Chat, tap(onChat))
        // This uses the same fallback as the Notes tab: onSettings is used only when onAccount is
        // null.
        TabItem(AppIcons.user, "حساب", active == Tab.Account, tap(onAccount ?: onSettings))
    }
}

/**
 * Draws one weighted tab slot: an icon over a label, both in accent when on and in ink3 otherwise.
 * A null onClick leaves the slot without a click handler.
 */
@Composable
private fun RowScope.TabItem(icon: ImageVector, label: String, on: Boolean, onClick: (() -> Unit)?) {
    val color = if (on) DirD.accent else DirD.ink3
    // Role.Tab together with selected semantics lets accessibility services announce the current
    // tab. selected is set even on tabs that take no taps.
    Column(
        Modifier
            .weight(1f)
            .then(if (onClick != null) Modifier.clickable(role = Role.Tab, onClick = onClick) else Modifier)
            .semantics { selected = on },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        AppIcon(icon, 22.dp, color)
        // maxLines = 1 keeps a long label from wrapping inside the 64dp bar.
        Text(label, color = color, style = AppType.tab, maxLines = 1)
    }
}
