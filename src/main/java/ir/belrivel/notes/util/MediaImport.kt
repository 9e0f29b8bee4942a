package ir.belrivel.notes.util

import ir.belrivel.notes.upload.UploadCaps

// The import-preflight decisions, independent of any Uri.
const val IMPORT_FAILED_MESSAGE = "باز کردن این فایل ممکن نشد. دوباره امتحان کن."
const val IMPORT_REFUSED_TITLE = "این فایل اضافه نشد"
const val NO_AUDIO_TRACK_MESSAGE = "این ویدیو صدا ندارد."
const val VIDEO_TOO_LARGE_MESSAGE = "این ویدیو خیلی بزرگ است. یک فایل کوچک‌تر انتخاب کن."
const val COMPRESSING_TITLE = "صدای این ویدیو طولانی است، در حال فشرده‌سازی…"

fun fileTooLargeMessage(maxBytes: Long = UploadCaps.current().maxBytes): String =
    "حجم این فایل بیشتر از ${formatMegabytes(maxBytes)} مگابایت است. یک فایل کوچک‌تر انتخاب کن."

fun extractedTooLargeMessage(maxBytes: Long = UploadCaps.current().maxBytes): String =
    "صدای این ویدیو بیشتر از ${formatMegabytes(maxBytes)} مگابایت است. ویدیوی کوتاه‌تری انتخاب کن."

/**
 * Rounds to the nearest MiB before fa formats it: 1572864 bytes (1.5 MiB) gives 2, and 524287
 * bytes gives 0.
 */
fun formatMegabytes(bytes: Long): String = fa(Math.round(bytes / UploadCaps.MB.toDouble()))

fun fallbackPromptMessage(megabytes: String?): String {
    // Without a size, the message names the whole video with no figure.
    val total = megabytes?.let { "کل ویدیو ($it مگابایت)" } ?: "کل ویدیو"
    return "فرمت صدای ویدیو پشتیبانی نمی‌شود. می‌توانیم $total را آپلود کنیم تا روی سرور پردازش شود. این کار حجم اینترنت بیشتری مصرف می‌کند."
}

fun fallbackTooLargeMessage(
    megabytes: String,
    legacyMaxBytes: Long = UploadCaps.current().legacyMaxBytes,
): String =
    "صدای این ویدیو روی دستگاه جدا نشد و حجم آن ($megabytes مگابایت) بیشتر از سقف ${formatMegabytes(legacyMaxBytes)} مگابایتی آپلود است. ویدیوی کوچک‌تری انتخاب کن."

// The single picked-item decision: refuse past the size cap (PICKER_MAX_BYTES
// for videos, maxBytes otherwise), then route video (extract) vs plain audio
// (straight to preview).
fun decidePickedMedia(
    isVideo: Boolean,
    sizeBytes: Long?,
    maxBytes: Long = UploadCaps.current().maxBytes,
): PickedMedia = when {
    // Videos are checked against PICKER_MAX_BYTES, not maxBytes; the extracted audio is checked
    // separately. A null (unreported) size skips both caps and is never refused here.
    isVideo && sizeBytes != null && sizeBytes > PICKER_MAX_BYTES -> PickedMedia.Refuse(VIDEO_TOO_LARGE_MESSAGE)
    !isVideo && sizeBytes != null && sizeBytes > maxBytes -> PickedMedia.Refuse(fileTooLargeMessage(maxBytes))
    isVideo -> PickedMedia.Extract
    else -> PickedMedia.Preview
}

// The extraction-failure decision, independent of any Uri/Context. Cancelled
// yields null; the other kinds return the decision for the caller to act on
// (a refusal, a confirm, or an upload).
fun decideExtractionFallback(
    kind: VideoAudioException.Kind,
    videoBytes: Long?,
    legacyMaxBytes: Long = UploadCaps.current().legacyMaxBytes,
): ExtractionFallback? = when (kind) {
    // Null tells the caller to take no further action.
    VideoAudioException.Kind.Cancelled -> null
    VideoAudioException.Kind.NoAudioTrack -> ExtractionFallback.Refuse(NO_AUDIO_TRACK_MESSAGE)
    VideoAudioException.Kind.UnsupportedFormat, VideoAudioException.Kind.ExtractionFailed -> when {
        // Too big for the whole-video fallback upload.
        videoBytes != null && videoBytes > legacyMaxBytes ->
            ExtractionFallback.Refuse(fallbackTooLargeMessage(formatMegabytes(videoBytes), legacyMaxBytes))

        // An unknown size never uploads without asking. A size of exactly FALLBACK_PROMPT_BYTES
        // also asks, since the test is strict.
        videoBytes != null && videoBytes < FALLBACK_PROMPT_BYTES -> ExtractionFallback.UploadWholeVideo
        else -> ExtractionFallback.AskBeforeUpload(fallbackPromptMessage(videoBytes?.let(::formatMegabytes)))
    }
}

// A size check on the extracted audio itself.
fun isExtractedAudioTooLarge(bytes: Long, maxBytes: Long = UploadCaps.current().maxBytes): Boolean =
    bytes > maxBytes
