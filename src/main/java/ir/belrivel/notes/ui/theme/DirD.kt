/*
 * Holds the app's fixed palette as opaque ARGB colors: surfaces, three ink levels, and accent,
 * success, failure and notice roles. Most roles come with weak fill and line variants.
 */
package ir.belrivel.notes.ui.theme

import androidx.compose.ui.graphics.Color

/** "Direction D" palette constants. */
internal object DirD {
    val bg = Color(0xFFFBFCFE)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFF4F5F8)
    val line = Color(0xFFE8EBF0)
    /**
     * Ink runs from darkest for main text, through ink2, to the lightest ink3.
     */
    val ink = Color(0xFF202631) // fg
    val ink2 = Color(0xFF717987) // muted
    val ink3 = Color(0xFF9AA2AF) // low
    val accent = Color(0xFF2547C4)
    val accentWeak = Color(0xFFEEF2FC)
    val accentInk = Color(0xFFFFFFFF)
    val ok = Color(0xFF16A06A)
    val okWeak = Color(0xFFECFDF3)
    val fail = Color(0xFFD92D20) // neg / destructive
    val failWeak = Color(0xFFFEF3F2)

    // ── extended roles ────────────────────
    val body = Color(0xFF465161)

    val line2 = Color(0xFFF1F3F7)

    /** Pressed-accent variant. */
    val accentPressed = Color(0xFF1B38A1)

    val aline = Color(0xFFD5DEF6)

    val okLine = Color(0xFFABEFC6)

    val failLine = Color(0xFFFECDCA)

    /**
     * Opacity is applied through copy, so the stored scrim color is 35 percent opaque.
     */
    val scrim = Color(0xFF1B2945).copy(alpha = 0.35f)
    val headerIcon = Color(0xFF5D6777)
    val notice = Color(0xFF8A5A00)
    val noticeWeak = Color(0xFFFFF6E5)
    val noticeLine = Color(0xFFF3DDB3)
    val shadowTint = Color(0xFF2547C4)
}
