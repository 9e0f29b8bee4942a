/*
 * When the add lambda throws, moveNote returns Failed carrying that error, never runs the remove
 * lambda, and moveMessage gives null; when only remove throws, the result is AddedNotRemoved, and
 * its message names the target collection.
 */
package ir.belrivel.notes.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionMoveTest {
  @Test
  fun addRunsFirstAndAFailedRemoveLeavesACopy() {
    val boom = IllegalStateException("boom")
    var removed = false
    val failed = moveNote({ throw boom }, { removed = true })
    assertSame(boom, (failed as MoveResult.Failed).error)
    assertEquals(false, removed)
    assertNull(moveMessage(failed, "کار"))
    val copied = moveNote({}, { throw boom })
    assertSame(boom, (copied as MoveResult.AddedNotRemoved).error)
    assertEquals("به «کار» اضافه شد، ولی از این مجموعه برداشته نشد. دوباره امتحان کن.", moveMessage(copied, "کار"))
    assertEquals("منتقل شد", moveMessage(moveNote({}, {}), " "))
  }
}
