/*
 * Builds the app's icon set as ImageVectors from SVG path data on a 24 by 24 viewport. Each
 * AppIcons property passes path strings to strokeIcon or fillIcon, which both forward to icon. A
 * few properties call icon directly to mix outlined and filled parts. circlePath turns a centre
 * and radius into a path string, so circles can sit beside literal path strings in the same call.
 * Stroke width and cap style are set once in icon, so changing them alters every outlined icon.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * As a Kotlin object, its properties are built once, on first access to AppIcons, and each icon is
 * then one shared ImageVector instance.
 */
object AppIcons {
    val chevronR = strokeIcon("M9 5l7 7-7 7")
    val chevronL = strokeIcon("M15 5l-7 7 7 7")
    val chevronD = strokeIcon("M5 9l7 7 7-7")
    val download = strokeIcon("M12 4v10M8 10.5l4 4 4-4", "M5 17.5v1A2.5 2.5 0 0 0 7.5 21h9a2.5 2.5 0 0 0 2.5-2.5v-1")
    val keep = strokeIcon("M7.5 3.5h9a1.5 1.5 0 0 1 1.5 1.5v15.5l-6-4-6 4V5a1.5 1.5 0 0 1 1.5-1.5z")
    /**
     * The two arcs trace a circle of radius 7 centred at (11,11), the same shape circlePath(11.0,
     * 11.0, 7.0) gives; the second path is the handle.
     */
    val search = strokeIcon("M4,11 a7,7 0 1,0 14,0 a7,7 0 1,0 -14,0", "M20 20l-3.6-3.6")
    val filter = strokeIcon("M4 5h16l-6 7v6l-4 2v-8z")
    val clock = strokeIcon("M3.5,12 a8.5,8.5 0 1,0 17,0 a8.5,8.5 0 1,0 -17,0", "M12 7.5V12l3 1.8")
    val user = strokeIcon("M8.2,8.5 a3.8,3.8 0 1,0 7.6,0 a3.8,3.8 0 1,0 -7.6,0", "M5.5 19.6a6.5 6.5 0 0 1 13 0")
    val note = strokeIcon(
        "M7.4,3.5 h9.2 a2.4,2.4 0 0 1 2.4,2.4 v12.2 a2.4,2.4 0 0 1 -2.4,2.4 h-9.2 a2.4,2.4 0 0 1 -2.4,-2.4 v-12.2 a2.4,2.4 0 0 1 2.4,-2.4 z",
        "M8.5 8.5h7", "M8.5 12h7", "M8.5 15.5h4",
    )
    val mic = strokeIcon("M12,3 a3,3 0 0 1 3,3 v5 a3,3 0 0 1 -6,0 v-5 a3,3 0 0 1 3,-3 z", "M5.5 11a6.5 6.5 0 0 0 13 0", "M12 17.5V21")
    val bell = strokeIcon("M12 4a5 5 0 0 0-5 5v4l-1.5 2.5h13L17 13V9a5 5 0 0 0-5-5z", "M10.5 18.5a1.5 1.5 0 0 0 3 0")
    val mail = strokeIcon("M6,5.5 h12 a2.5,2.5 0 0 1 2.5,2.5 v8 a2.5,2.5 0 0 1 -2.5,2.5 h-12 a2.5,2.5 0 0 1 -2.5,-2.5 v-8 a2.5,2.5 0 0 1 2.5,-2.5 z", "M4.5 7.5l7.5 6 7.5-6")
    val check = strokeIcon("M5 12.5l4.2 4.2L19 7")
    /**
     * Segments of length .01 with round caps render as dots about 1.8 across, the stroke width,
     * forming the bullets beside the three lines.
     */
    val list = strokeIcon("M9 6h11M9 12h11M9 18h11", "M4 6h.01M4 12h.01M4 18h.01")
    val copy = strokeIcon(
        "M10.9,8.5 h6.2 a2.4,2.4 0 0 1 2.4,2.4 v6.2 a2.4,2.4 0 0 1 -2.4,2.4 h-6.2 a2.4,2.4 0 0 1 -2.4,-2.4 v-6.2 a2.4,2.4 0 0 1 2.4,-2.4 z",
        "M15.5 8.5V6a2 2 0 0 0-2-2H6a2 2 0 0 0-2 2v7.5a2 2 0 0 0 2 2h2.5",
    )
    val play = fillIcon("M8 5.5v13l11-6.5z")
    val pause = fillIcon(
        "M8.4,5 h0.6 a1.4,1.4 0 0 1 1.4,1.4 v11.2 a1.4,1.4 0 0 1 -1.4,1.4 h-0.6 a1.4,1.4 0 0 1 -1.4,-1.4 v-11.2 a1.4,1.4 0 0 1 1.4,-1.4 z",
        "M15,5 h0.6 a1.4,1.4 0 0 1 1.4,1.4 v11.2 a1.4,1.4 0 0 1 -1.4,1.4 h-0.6 a1.4,1.4 0 0 1 -1.4,-1.4 v-11.2 a1.4,1.4 0 0 1 1.4,-1.4 z",
    )
    /**
     * Three filled circles of radius 1.7 centred at x 5.5, 12 and 17.5 on the row y 12, written
     * out as literal arc pairs.
     */
    val more = fillIcon("M3.8,12 a1.7,1.7 0 1,0 3.4,0 a1.7,1.7 0 1,0 -3.4,0", "M10.3,12 a1.7,1.7 0 1,0 3.4,0 a1.7,1.7 0 1,0 -3.4,0", "M16.8,12 a1.7,1.7 0 1,0 3.4,0 a1.7,1.7 0 1,0 -3.4,0")
    val edit = strokeIcon("M14.5 5.5l4 4M4 20l1-4L16 5a2 2 0 0 1 3 3L8 19z")
    val import = strokeIcon("M12 14V4M8 7.5l4-4 4 4", "M5 17.5v1A2.5 2.5 0 0 0 7.5 21h9a2.5 2.5 0 0 0 2.5-2.5v-1")
    val text = strokeIcon("M6 6h12M6 12h12M6 18h7")
    val plus = strokeIcon("M12 5v14M5 12h14")
    val close = strokeIcon("M6 6l12 12M18 6L6 18")
    val retry = strokeIcon("M4.5 12a7.5 7.5 0 1 1 2.2 5.3", "M4 13.5l.5 4 4-.5")
    /**
     * vararg accepts circlePath results and literal strings in any order, and paths are added, and
     * so drawn, in argument order.
     */
    val share = strokeIcon(circlePath(6.5, 12.0, 2.6), circlePath(17.0, 6.0, 2.6), circlePath(17.0, 18.0, 2.6), "M8.8 10.8l5.9-3.3M8.8 13.2l5.9 3.3")
    val audio = strokeIcon("M9 18V7l9-2v11", circlePath(6.5, 18.0, 2.5), circlePath(15.5, 16.0, 2.5))
    val spark = fillIcon("M12 3l2 6 6 2-6 2-2 6-2-6-6-2 6-2z")
    /**
     * The stroke list holds the slash and the arcs; the fill list holds a radius 1 dot at (12,18)
     * that stays solid instead of outlined.
     */
    val wifiOff = icon(
        listOf("M3 4l18 18", "M8.5 13.5a5 5 0 0 1 6 0M5 10a10 10 0 0 1 5-2.7M19 10a10 10 0 0 0-3-2.2"),
        listOf(circlePath(12.0, 18.0, 1.0)),
    )
    val trash = strokeIcon("M5 7h14M10 7V5h4v2M6.5 7l1 12h9l1-12")
    val warning = strokeIcon("M12 9v4M12 17h.01M10.3 3.9 2.4 17.5A2 2 0 0 0 4.1 20.5h15.8a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0Z")
    /**
     * circlePath(12.0, 12.0, 9.0) gives M3.0,12.0 a9.0,9.0 0 1,0 18.0,0 a9.0,9.0 0 1,0 -18.0,0:
     * one arc from (3,12) to (21,12), then one back, closing a ring of radius 9.
     */
    val alertCircle = strokeIcon(circlePath(12.0, 12.0, 9.0), "M12 8v4M12 16h.01")
    val bars = strokeIcon("M4 7v10M8 5v14M12 9v6M16 7v10M20 10v4")
    val checkCircle = strokeIcon(circlePath(12.0, 12.0, 9.0), "M8 12.5l2.8 2.8L16.5 9.5")
    val history = strokeIcon("M3 12a9 9 0 1 0 3-6.7L3 8M3 3v5h5M12 7v5l3 2")
    val lock = strokeIcon("M7,10.5 h10 a2.5,2.5 0 0 1 2.5,2.5 v5 a2.5,2.5 0 0 1 -2.5,2.5 h-10 a2.5,2.5 0 0 1 -2.5,-2.5 v-5 a2.5,2.5 0 0 1 2.5,-2.5 z", "M8 10.5V7.5a4 4 0 0 1 8 0v3")
    val globe = strokeIcon(circlePath(12.0, 12.0, 9.0), "M3 12h18M12 3a14 14 0 0 1 0 18M12 3a14 14 0 0 0 0 18")
    val collection = strokeIcon("M12 3l8 4.5-8 4.5-8-4.5z", "M4 12l8 4.5 8-4.5", "M4 16.5l8 4.5 8-4.5")
    /**
     * Six filled dots of radius 1.6 in two columns at x 9 and 15 and three rows at y 6, 12 and 18.
     */
    val grip = fillIcon(
        circlePath(9.0, 6.0, 1.6), circlePath(15.0, 6.0, 1.6),
        circlePath(9.0, 12.0, 1.6), circlePath(15.0, 12.0, 1.6),
        circlePath(9.0, 18.0, 1.6), circlePath(15.0, 18.0, 1.6),
    )
    val tag = icon(listOf("M4 12V5a1 1 0 0 1 1-1h7l8 8-8 8z"), listOf(circlePath(8.5, 8.5, 1.4)))
    val checkSquare = strokeIcon("M9 11l3 3 8-8", "M20 12v6a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2h9")
    val chat = strokeIcon("M21 12a8 8 0 0 1-8 8H4l2.5-2.5A8 8 0 1 1 21 12z")
    val paperPlane = strokeIcon("M21.4 3.6L2.9 10.4c-.8.3-.8 1.4 0 1.7l5 1.6 1.8 5.3c.3.8 1.3.9 1.8.3l2.5-2.8 4.5 3.3c.6.4 1.5.1 1.7-.7l3-14.2c.2-.9-.8-1.6-1.8-1.3z", "M7.9 13.7l10.4-7.3-7.8 8.5")
    val monitor = strokeIcon("M5 4h14a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z", "M8 20h8M12 16v4", circlePath(12.0, 10.0, 2.2))
    val listNumber = strokeIcon("M21 6H9M21 12H9M21 18H9", "M4 5h1v4M4 14h2v1.5H4V18h2")
    val quote = fillIcon("M7 7h5v5a5 5 0 0 1-5 5V7zM14 7h5v5a5 5 0 0 1-5 5V7z")
    val undo = strokeIcon("M3 7v6h6", "M3.5 13a9 9 0 1 0 3-7.7L3 8")
    val gift = strokeIcon(
        "M5.5 9h13a1.5 1.5 0 0 1 1.5 1.5v8a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 4 18.5v-8A1.5 1.5 0 0 1 5.5 9z",
        "M4 13h16M12 9v11",
        "M12 9c-1.5-4-6-4.5-6-1.5 0 1.5 1.5 1.5 6 1.5zm0 0c1.5-4 6-4.5 6-1.5 0 1.5-1.5 1.5-6 1.5z",
    )
}

/**
 * Builds a 24×24 icon from SVG path strings: [stroke] paths are outlined (1.8 wide, round caps and
 * joins), [fill] paths are filled. Colour comes from the tint where the icon is drawn.
 */
internal fun icon(stroke: List<String>, fill: List<String>): ImageVector =
    ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        // Strokes are added before fills, and vector paths draw in the order added, so in a mixed
        // icon the filled parts sit on top of the outlines.
        stroke.forEach {
            addPath(
                addPathNodes(it), stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            )
        }
        // Fill paths get no stroke, so their edges are not widened by the 1.8 line.
        fill.forEach { addPath(addPathNodes(it), fill = SolidColor(Color.Black)) }
    }.build()

/**
 * Outline-only icon: the paths become the stroke list and the fill list is empty.
 */
internal fun strokeIcon(vararg paths: String): ImageVector = icon(paths.toList(), emptyList())

internal fun fillIcon(vararg paths: String): ImageVector = icon(emptyList(), paths.toList())

/** A full circle as two half-arcs, from the left rim at (cx - r, cy) to the right rim and back. */
internal fun circlePath(cx: Double, cy: Double, r: Double): String =
    "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"
