/*
 * Defines the app's text styles as shared constants on the vazirmatn family, so screens pick a
 * role by name instead of sizing text inline. Sizes run from 10 sp for tab labels up to 72 sp for
 * the hero number. Only a few roles also set line height, letter spacing or font features.
 */
package ir.belrivel.notes.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Named type roles for "Direction D": 19 styles, each fixing the sp size,
 * weight, line-height and `tnum` where needed.
 */
object AppType {
    /**
     * Negative em letter spacing tightens the large headings and scales with font size. At 24 sp,
     * -0.01 em pulls each letter in by 0.24 sp.
     */
    val appTitle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = vazirmatn, letterSpacing = (-0.01).em)
    val pageTitle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, fontFamily = vazirmatn, letterSpacing = (-0.01).em)
    val subTitle = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, fontFamily = vazirmatn)
    val xl = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, fontFamily = vazirmatn, letterSpacing = (-0.02).em)
    val heroNum = TextStyle(fontSize = 72.sp, fontWeight = FontWeight.ExtraBold, fontFamily = vazirmatn, letterSpacing = (-0.03).em)
    val lg = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = vazirmatn)
    val md = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = vazirmatn)
    /**
     * A 23.6 sp line height on 13.5 sp text gives about 1.75 times spacing between lines of body
     * text.
     */
    val body = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = vazirmatn, lineHeight = 23.6.sp)
    val sm = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = vazirmatn)
    val xs = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = vazirmatn)
    val noteTitle = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = vazirmatn)
    val snippet = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, fontFamily = vazirmatn, lineHeight = 21.sp)
    val chip = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = vazirmatn)
    val task = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = vazirmatn, lineHeight = 20.sp)
    /**
     * Built by copying task, so it keeps every task metric and only adds a line-through.
     */
    val taskDone = task.copy(textDecoration = TextDecoration.LineThrough)
    val button = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = vazirmatn)
    /**
     * The tnum feature turns on tabular figures, so every digit takes the same width and the timer
     * text does not shift as its digits change.
     */
    val timer = TextStyle(
        fontSize = 60.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = vazirmatn,
        fontFeatureSettings = "tnum",
        letterSpacing = (-0.01).em,
    )
    val tab = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = vazirmatn)
    val statusBar = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = vazirmatn)
}
