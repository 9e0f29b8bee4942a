package ir.belrivel.notes.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import ir.belrivel.notes.R

/** The app's one typeface (res/font/vazirmatn.ttf); every AppType style uses it. */
val vazirmatn = FontFamily(Font(R.font.vazirmatn))
