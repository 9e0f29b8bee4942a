package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/**
 * A round icon button of a [PageHeader]; [label] is read out for it. While [isOn] (its panel is
 * open or its filter active) it sits on the weak accent in accent colour.
 */
@Composable
fun PageHeaderButton(icon: ImageVector, label: String, onClick: () -> Unit, isOn: Boolean = false) {
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (isOn) DirD.accentWeak else Color.Transparent, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, 21.dp, if (isOn) DirD.accent else DirD.headerIcon) }
}
