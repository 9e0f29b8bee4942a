package ir.belrivel.notes.util

import java.nio.channels.FileChannel

/**
 * Element IDs keep their length-marker bits, matching the values readElementId returns; the
 * one-byte TrackEntry ID stays 0xAE.
 */
private const val EBML_ID_SEGMENT = 0x18538067L
private const val EBML_ID_TRACKS = 0x1654AE6BL
private const val EBML_ID_TRACK_ENTRY = 0xAEL

// Caps on how much we'll walk before giving up (bad/hostile files shouldn't
// make this loop).
private const val MAX_BOXES = 4096
private const val MAX_ELEMENTS = 8192

/** A byte range of the file: [start] inclusive, [end] exclusive. */
private class Range(val start: Long, val end: Long)

/**
 * Best-effort track count for ISO BMFF (mp4/m4a/mov) and Matroska/WebM
 * containers. Cheap header-only inspection through the given
 * [FileChannel] — no full demux.
 *
 * `null` always means "couldn't tell" (unsupported container, malformed
 * header, walk caps hit) — never a definitive "this file has 0 usable
 * tracks".
 */
fun declaredTrackCount(channel: FileChannel): Int? = try {
  // Any I/O or parse exception lands in the catch and yields null, never a count.
  val fileSize = channel.size()
  when {
    // ISO BMFF is tried first. A file passing both checks is only read as ISO BMFF.
    isIsoBmff(channel) -> isoBmffTrackCount(channel, fileSize)
    isMatroska(channel) -> matroskaTrackCount(channel, fileSize)
    else -> null
  }
} catch (_: Exception) {
  null
}

private fun readAt(channel: FileChannel, position: Long, count: Int): java.nio.ByteBuffer? {
  if (position < 0 || count <= 0) return null
  val buf = java.nio.ByteBuffer.allocate(count)
  var read = 0
  while (read < count) {
    val n = channel.read(buf, position + read)
    // End of file (-1) or a zero-byte read gives null instead of a short buffer, so callers never
    // parse partial headers.
    if (n <= 0) return null
    read += n
  }
  buf.flip()
  return buf
}

// --- ISO BMFF (mp4/m4a/mov) ---------------------------------------------
// Walks top-level boxes for `moov`, then walks `moov`'s direct children
// counting `trak`. Only direct children count.

private fun isIsoBmff(channel: FileChannel): Boolean {
  // The first box's type sits at bytes 4..7, after its 4-byte size. Files not opening with ftyp
  // are not taken as ISO BMFF.
  val buf = readAt(channel, 4, 4) ?: return false
  return buf.array().decodeToString(0, 4) == "ftyp"
}

/** Matroska/WebM files start with the EBML header magic. */
private fun isMatroska(channel: FileChannel): Boolean {
  val buf = readAt(channel, 0, 4) ?: return false
  return buf.int == 0x1A45DFA3
}

/** ISO BMFF box header at [pos], or `null` if it can't be read. */
private fun readBox(channel: FileChannel, pos: Long, to: Long): Pair<String, Range>? {
  if (pos + 8 > to) return null
  val header = readAt(channel, pos, 8) ?: return null
  // Masked to unsigned so sizes of 2^31 and above don't go negative.
  var size = header.int.toLong() and 0xFFFFFFFFL
  val type = String(ByteArray(4).also { header.get(it) }, Charsets.US_ASCII)
  // Size 1 means a 64-bit size follows the type, making the header 16 bytes.
  val headerSize = if (size == 1L) {
    val large = readAt(channel, pos + 8, 8) ?: return null
    size = large.long
    16L
  } else {
    if (size == 0L) size = to - pos // box extends to the end of the enclosing range
    8L
  }
  // Requiring size >= headerSize means every box advances pos by at least 8 bytes. A negative
  // 64-bit size is also rejected here, so the sibling loops always end.
  if (size < headerSize || pos + size > to) return null
  return type to Range(pos + headerSize, pos + size)
}

/** All sibling boxes between [from] (inclusive) and [to] (exclusive), or
 *  `null` if the structure is malformed or exceeds [MAX_BOXES]. */
private fun boxes(channel: FileChannel, from: Long, to: Long): List<Pair<String, Range>>? {
  val list = ArrayList<Pair<String, Range>>()
  var pos = from
  while (pos + 8 <= to) {
    if (list.size >= MAX_BOXES) return null
    val box = readBox(channel, pos, to) ?: return null
    list.add(box)
    pos = box.second.end
  }
  return list
}

private fun firstBox(channel: FileChannel, from: Long, to: Long, type: String): Range? {
  var pos = from
  while (pos + 8 <= to) {
    val box = readBox(channel, pos, to) ?: return null
    if (box.first == type) return box.second
    pos = box.second.end
  }
  return null
}

private fun isoBmffTrackCount(channel: FileChannel, fileSize: Long): Int? {
  // Only the first top-level moov is searched. A trak nested deeper than moov's children is not
  // counted.
  val moov = firstBox(channel, 0, fileSize, "moov") ?: return null
  return boxes(channel, moov.start, moov.end)?.count { it.first == "trak" }
}

// --- Matroska/WebM -------------------------------------------------------
// EBML variable-length integers: the number of leading zero bits in the
// first byte (0..7) says how many extra bytes follow. Element IDs and sizes
// use this encoding, with one extra subtlety for sizes: the value whose bits
// are all 1s (for that byte length) is reserved as "unknown size".

private fun readElementId(channel: FileChannel, pos: Long): Vint? {
  val first = readAt(channel, pos, 1)?.get()?.toInt()?.and(0xFF) ?: return null
  // IDs are 1 to 4 bytes. A first byte with none of its top four bits set gives null. The value
  // keeps the marker bit: 0x1A 0x45 0xDF 0xA3 reads as 0x1A45DFA3.
  val length = (0..3).firstOrNull { (first and (0x80 shr it)) != 0 }?.plus(1) ?: return null
  val bytes = readAt(channel, pos, length) ?: return null
  var value = 0L
  repeat(length) { value = (value shl 8) or (bytes.get().toLong() and 0xFF) }
  return Vint(value, length)
}

private fun readElementSize(channel: FileChannel, pos: Long): Vint? {
  val first = readAt(channel, pos, 1)?.get()?.toInt()?.and(0xFF) ?: return null
  val length = (0..7).firstOrNull { (first and (0x80 shr it)) != 0 }?.plus(1) ?: return null
  val bytes = readAt(channel, pos, length) ?: return null
  // Strips the length marker. For length 2 the mask is 0x3F, so bytes 0x40 0x05 give size 5.
  var value = (bytes.get().toLong() and 0xFF) and (0xFF shr length).toLong()
  repeat(length - 1) { value = (value shl 8) or (bytes.get().toLong() and 0xFF) }
  // All-ones value for this length: 127 for one byte, 16383 for two.
  val unknown = (1L shl (7 * length)) - 1
  if (value == unknown) value = -1 // "unknown size" — runs to end
  return Vint(value, length)
}

/**
 * Walks [from]..[to] as a sequence of EBML elements, handing each one to
 * [visit] (id, body range). [visit] returns `true` to keep going to the next
 * element, `false` to stop early. Returns `false` if the walk hit a malformed
 * element or exceeded [MAX_ELEMENTS] — a sentinel to the caller that its
 * search is inconclusive.
 */
private fun walkEbml(
  channel: FileChannel,
  from: Long,
  to: Long,
  visit: (id: Long, body: Range) -> Boolean,
): Boolean {
  var count = 0
  var pos = from
  while (pos < to) {
    // Every element counts toward the cap, including skipped siblings.
    if (count++ >= MAX_ELEMENTS) return false
    val id = readElementId(channel, pos) ?: return false
    val sizeVint = readElementSize(channel, pos + id.length) ?: return false
    val bodyStart = pos + id.length + sizeVint.length
    // An element of unknown size runs to the end of the enclosing range.
    val bodyEnd = if (sizeVint.value < 0) to else bodyStart + sizeVint.value
    // A body may not run past the enclosing range.
    if (bodyEnd > to || bodyEnd < bodyStart) return false
    // Stopping early is a success, not a malformed walk.
    if (!visit(id.value, Range(bodyStart, bodyEnd))) return true
    pos = bodyEnd
  }
  return true
}

private fun matroskaTrackCount(channel: FileChannel, fileSize: Long): Int? {
  var segment: Range? = null
  // Stops at the first top-level Segment. The leading EBML header is stepped over as a sibling.
  val topDone = walkEbml(channel, 0, fileSize) { id, body ->
    if (id == EBML_ID_SEGMENT) { segment = body; false } else true
  }
  if (!topDone) return null
  val seg = segment ?: return null

  var tracks: Range? = null
  // Tracks must be a direct child of Segment. An unknown-size Segment runs to the end of the file.
  val segmentDone = walkEbml(channel, seg.start, seg.end) { id, body ->
    if (id == EBML_ID_TRACKS) { tracks = body; false } else true
  }
  if (!segmentDone) return null
  val tr = tracks ?: return null

  var count = 0
  // Only direct TrackEntry children count. A Tracks element with none gives 0, not null.
  val trackDone = walkEbml(channel, tr.start, tr.end) { id, _ ->
    if (id == EBML_ID_TRACK_ENTRY) count++
    true
  }
  return if (trackDone) count else null
}
