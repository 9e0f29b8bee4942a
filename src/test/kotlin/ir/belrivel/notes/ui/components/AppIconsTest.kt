package ir.belrivel.notes.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.VectorPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AppIconsTest {
  private fun paths(v: ImageVector) = v.root.map { it as VectorPath }

  @Test
  fun pathStringsBecomeStrokedOrFilledNodesOnA24Grid() {
    // A stroke icon: one outlined path whose nodes follow the SVG string.
    val check = paths(AppIcons.check).single()
    assertEquals(24f, AppIcons.check.viewportWidth)
    assertEquals(
      listOf(PathNode.MoveTo(5f, 12.5f), PathNode.RelativeLineTo(4.2f, 4.2f), PathNode.LineTo(19f, 7f)),
      check.pathData,
    )
    assertNotNull(check.stroke); assertNull(check.fill)
    // A fill icon is filled, not outlined.
    val play = paths(AppIcons.play).single()
    assertNotNull(play.fill); assertNull(play.stroke)
    // icon(stroke, fill): the stroke list first, then the filled circle, drawn as two half-arcs
    // from the left rim to the right one and back.
    val (slash, arcs, dot) = paths(AppIcons.wifiOff)
    assertNotNull(slash.stroke); assertNotNull(arcs.stroke); assertNull(dot.stroke); assertNotNull(dot.fill)
    assertEquals(
      listOf(
        PathNode.MoveTo(11f, 18f),
        PathNode.RelativeArcTo(1f, 1f, 0f, true, false, 2f, 0f),
        PathNode.RelativeArcTo(1f, 1f, 0f, true, false, -2f, 0f),
      ),
      dot.pathData,
    )
  }
}
