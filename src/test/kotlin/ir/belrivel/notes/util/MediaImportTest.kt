/*
 * Checks decideExtractionFallback, which turns the reason audio extraction failed and the video's
 * byte size into the next step: no fallback, a refusal, uploading the whole video, or asking
 * first.
 */
package ir.belrivel.notes.util

import ir.belrivel.notes.util.VideoAudioException.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MediaImportTest {
  /**
   * 200 MiB, that is 200 shl 20 = 209,715,200 bytes.
   */
  private val cap = 200L shl 20

  @Test
  fun extractionFailureFallbacks() {
    // A cancelled extraction yields no fallback at all.
    assertNull(decideExtractionFallback(Kind.Cancelled, 1, cap))
    assertEquals(ExtractionFallback.Refuse(NO_AUDIO_TRACK_MESSAGE), decideExtractionFallback(Kind.NoAudioTrack, 1, cap))
    // A 10 MiB video in an unsupported format is uploaded whole without asking.
    assertEquals(ExtractionFallback.UploadWholeVideo, decideExtractionFallback(Kind.UnsupportedFormat, 10L shl 20, cap))
    assertEquals(
      ExtractionFallback.AskBeforeUpload(fallbackPromptMessage("۵۰")),
      decideExtractionFallback(Kind.ExtractionFailed, FALLBACK_PROMPT_BYTES, cap),
    )
    // An unknown size still asks, but the prompt carries no size.
    assertEquals(ExtractionFallback.AskBeforeUpload(fallbackPromptMessage(null)), decideExtractionFallback(Kind.ExtractionFailed, null, cap))
    // 201 MiB is over the 200 MiB cap, so the video is refused, with the size given in MiB in
    // Persian digits.
    assertEquals(
      ExtractionFallback.Refuse(fallbackTooLargeMessage("۲۰۱", cap)),
      decideExtractionFallback(Kind.UnsupportedFormat, 201L shl 20, cap),
    )
  }
}
