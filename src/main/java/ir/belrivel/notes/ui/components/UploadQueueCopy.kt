package ir.belrivel.notes.ui.components

import ir.belrivel.notes.upload.UploadProgress
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.upload.UploadStatus
import ir.belrivel.notes.util.fa

/**
 * The user-facing sentence of the pending card for an upload-backed capture, for every
 * upload state: queued, actively uploading, and failed.
 *
 * @param progress the server's last progress frame for this capture, or null when nothing
 *   has been received.
 */
fun uploadCardBody(
    item: UploadQueueItem,
    progress: UploadProgress? = null,
    now: Long = System.currentTimeMillis(),
): String {
    // This when has no else branch, so a new UploadStatus value fails to compile until it gets a
    // sentence here.
    return when (item.status) {
        UploadStatus.Queued -> if (item.isWholeVideo) {
            "به‌محض اتصال به اینترنت، آپلود و به متن تبدیل می‌شود. ویدیو روی گوشی ذخیره شده."
        } else {
            "به‌محض اتصال به اینترنت، آپلود و به متن تبدیل می‌شود. صدا روی گوشی ذخیره شده."
        }

        UploadStatus.Uploading -> uploadingLine(item, progress, now)

        // A missing plan outranks any server reason stored in lastMessage.
        UploadStatus.Failed -> if (item.awaitsPlan) {
            "اعتبار کافی ندارید. بعد از خرید پلن، از اینجا بفرستیدش."
        } else {
            // The server's reason first; the stored-on-phone line only when there is none.
            item.lastMessage
                ?: if (item.isWholeVideo) {
                    "آپلود نشد. ویدیو روی گوشی ذخیره شده؛ دوباره تلاش کن."
                } else {
                    "آپلود نشد. صدا روی گوشی ذخیره شده؛ دوباره تلاش کن."
                }
        }
    }
}

/** True only when the upload failed because the account has no minutes left. */
val UploadQueueItem.awaitsPlan: Boolean
    get() = status == UploadStatus.Failed && lastError == "insufficient_minutes"

/** Short status pill for a failed attempt — reads as a state, not an instruction. */
fun failedPillLabel(item: UploadQueueItem): String =
    if (item.awaitsPlan) "منتظر خرید پلن" else "آپلود ناموفق"

/** The recovery action for a failed attempt: send once a plan is bought, otherwise retry the upload. */
fun failedActionLabel(item: UploadQueueItem): String =
    if (item.awaitsPlan) "ارسال" else "تلاش مجدد"

/**
 * Branches are tried in order and the first match wins, so all-sent and stalled states hide the
 * connection history, which in turn hides the generic capture wording.
 */
private fun uploadingLine(
    item: UploadQueueItem,
    progress: UploadProgress?,
    now: Long,
): String = when {
    // Every byte has left the phone but the server has not confirmed the upload yet.
    progress?.allSent == true -> "آپلود کامل شد؛ در حال ثبت روی سرور…"
    // Staleness outranks the resume/restart history.
    progress?.isStalled(now) == true -> "اینترنت کند است؛ آپلود ادامه دارد."
    // A resumed upload is reported before the restart count, so a capture that both restarted and
    // resumed reads as resumed.
    progress != null && progress.resumed -> "اینترنت وسط کار قطع شد؛ آپلود از همان‌جا ادامه پیدا کرد."
    progress != null && progress.restarts > 0 -> "اینترنت وسط کار قطع شد و آپلود از اول شروع شد."
    // Checked before captureMethod so a chosen video never gets the file or recorded-audio
    // wording.
    item.isWholeVideo -> "در حال آپلود ویدیوی انتخاب‌شده…"
    item.captureMethod == "upload" -> "در حال آپلود فایل انتخاب‌شده…"
    item.captureMethod == "record" -> "در حال آپلود صدای ضبط‌شده…"
    else -> "در حال آپلود صدا…"
}

/** Label of the upload progress chip. */
fun uploadChipLabel(progress: UploadProgress?): String = when {
    // allSent is checked before percent, so once every byte is sent the chip stops showing a
    // percentage even if one is still set.
    progress?.allSent == true -> "در حال ثبت…"
    progress?.percent != null -> "آپلود ${fa(progress.percent!!)}٪"
    else -> "آپلود"
}

/** The notice shown while new audio is being appended. */
fun appendStripLabel(progress: UploadProgress?): String = when {
    // Same order as the chip: allSent hides any percentage.
    progress?.allSent == true -> "آپلود کامل شد؛ در حال ثبت روی سرور…"
    progress?.percent != null -> "در حال آپلود صدای جدید… ${fa(progress.percent!!)}٪"
    else -> "در حال افزودن صدای جدید…"
}

/** Body of the discard warning. */
fun discardConfirmBody(isWholeVideo: Boolean): String = if (isWholeVideo) {
    "این ویدیو از روی گوشی پاک می‌شود و قابل بازگردانی نیست."
} else {
    "این صدا از روی گوشی پاک می‌شود و قابل بازگردانی نیست."
}
