package ir.belrivel.notes.util

import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ContainerTracksTest {
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  private fun box(type: String, vararg body: ByteArray): ByteArray {
    val inner = body.fold(ByteArray(0)) { a, b -> a + b }
    val size = 8 + inner.size
    return bytes(size ushr 24, size ushr 16, size ushr 8, size) + type.toByteArray() + inner
  }

  private fun count(content: ByteArray): Int? {
    val f = File.createTempFile("tracks", ".bin")
    try {
      f.writeBytes(content)
      return RandomAccessFile(f, "r").use { declaredTrackCount(it.channel) }
    } finally {
      f.delete()
    }
  }

  @Test
  fun mp4CountsOnlyMoovsDirectTraks() {
    val ftyp = box("ftyp", "isom".toByteArray(), bytes(0, 0, 2, 0))
    // A box with a 64-bit size (size field 1) is stepped over like any other.
    val largeFree = bytes(0, 0, 0, 1) + "free".toByteArray() + bytes(0, 0, 0, 0, 0, 0, 0, 16)
    val moov = box("moov", box("trak"), box("trak"), box("udta", box("trak")))
    assertEquals(2, count(ftyp + largeFree + moov))
    // A moov that claims more bytes than the file holds can't be told.
    assertNull(count(ftyp + bytes(0, 0, 1, 0) + "moov".toByteArray() + box("trak")))
    assertNull(count(ftyp + box("mdat")))
  }

  @Test
  fun webmCountsTrackEntries() {
    val ebmlHeader = bytes(0x1A, 0x45, 0xDF, 0xA3, 0x84, 0x42, 0x86, 0x81, 0x01)
    // Segment of unknown size (all ones), holding Info and then Tracks with a two-byte size of 12.
    val segment = bytes(0x18, 0x53, 0x80, 0x67, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)
    val info = bytes(0x15, 0x49, 0xA9, 0x66, 0x83, 0, 0, 0)
    val entry = bytes(0xAE, 0x82, 0xD7, 0x81)
    val tracks = bytes(0x16, 0x54, 0xAE, 0x6B, 0x40, 0x0C) + entry + entry + entry
    assertEquals(3, count(ebmlHeader + segment + info + tracks))
    assertNull(count(ebmlHeader + segment + info + tracks.copyOf(tracks.size - 2)))
    assertNull(count(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9)))
  }
}
