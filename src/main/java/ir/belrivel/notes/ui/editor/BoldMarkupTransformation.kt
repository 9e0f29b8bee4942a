/*
 * Builds a display string with the bold markers removed and bolds each marked span. It also keeps
 * two lookup tables so cursor and selection offsets translate between raw and displayed text. Pair
 * positions come from boldMarkerPairs, and filter uses them in turn to flag marker characters,
 * copy the rest while filling both maps, and then apply styles in displayed coordinates.
 */
package ir.belrivel.notes.ui.editor

/**
 * Renders ** markers as bold inside the field, while the underlying value keeps
 * the raw markdown text. Offsets are mapped so that the marker characters are skipped.
 */
object BoldMarkupTransformation : androidx.compose.ui.text.input.VisualTransformation {
    override fun filter(
        text: androidx.compose.ui.text.AnnotatedString
    ): androidx.compose.ui.text.input.TransformedText {
        val raw = text.text
        val pairs = boldMarkerPairs(raw)
        // With no pairs, the text and offsets pass through unchanged.
        if (pairs.isEmpty()) {
            return androidx.compose.ui.text.input.TransformedText(
                text,
                androidx.compose.ui.text.input.OffsetMapping.Identity
            )
        }
        // Each marker spans two characters, so open + 1 and close + 1 must be valid indices into
        // raw.
        val marker = BooleanArray(raw.length)
        pairs.forEach { (open, close) ->
            marker[open] = true; marker[open + 1] = true
            marker[close] = true; marker[close + 1] = true
        }
        val oToT = IntArray(raw.length + 1)
        val tToO = IntArray(raw.length + 1)
        val out = StringBuilder(raw.length)
        var t = 0
        raw.indices.forEach { o ->
            oToT[o] = t
            if (!marker[o]) {
                tToO[t] = o
                out.append(raw[o])
                t++
            }
        }
        oToT[raw.length] = t
        tToO[t] = raw.length
        val displayed = androidx.compose.ui.text.buildAnnotatedString {
            append(out.toString())
            pairs.forEach { (open, close) ->
                val s = oToT[open + 2]
                val e = oToT[close]
                if (e > s) addStyle(
                    androidx.compose.ui.text.SpanStyle(
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    ),
                    s,
                    e
                )
            }
        }
        return androidx.compose.ui.text.input.TransformedText(
            displayed,
            object : androidx.compose.ui.text.input.OffsetMapping {
                // Offsets are clamped to each table's filled range before lookup.
                override fun originalToTransformed(offset: Int): Int =
                    oToT[offset.coerceIn(0, raw.length)]
                override fun transformedToOriginal(offset: Int): Int =
                    tToO[offset.coerceIn(0, t)]
            }
        )
    }
}
