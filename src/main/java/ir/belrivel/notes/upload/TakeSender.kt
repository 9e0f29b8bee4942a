package ir.belrivel.notes.upload

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import java.io.IOException

/**
 * Sends ONE queue item: over the direct (bucket) path when the caps allow it, otherwise over the
 * legacy path. It either returns a [TakeResult] or throws; settling a failure is the caller's job.
 * When the direct path is unavailable the item falls back to the legacy path once, unless the file
 * is larger than the legacy limit, in which case a `too_large` error is thrown instead.
 */
object TakeSender {
    /**
     * Path labels reported in TakeResult. Direct and fallback results both come from the same
     * send, so they are kept apart by this label.
     */
    const val PATH_DIRECT = "direct"; const val PATH_LEGACY = "legacy"; const val PATH_FALLBACK = "fallback"

    fun send(item: UploadQueueItem, sizeBytes: Long, deps: TakeDeps): TakeResult {
        // Strictly greater: a file exactly at legacyMaxBytes still fits the legacy path.
        val caps = deps.caps; val overLegacy = sizeBytes > caps.legacyMaxBytes
        // Resuming an adopted upload_id may still go direct while the caps are not loaded yet.
        val mayDirect = caps.direct || (item.uploadId != null && !deps.capsLoaded)

        val directExt = directExtOf(item.filename)
        // An item already marked directUnavailable skips direct only while it fits legacy. Over
        // the limit it tries direct again, because legacy could never take it.
        if (item.isWholeVideo || !mayDirect || (item.directUnavailable && !overLegacy))
            return TakeResult(deps.legacy(), TakeSender.PATH_LEGACY, 0)
        var directUploadId: String? = item.uploadId
        // The first complete counts as attempt 1; an incomplete upload is completed once more.
        var directIncompleteAttempts = 1
        while (true) {
            try {
                // The callback stores the server-assigned upload_id on the item, so a later run
                // resumes that upload instead of opening a new one.
                val result = deps.sendDirect(directUploadId, directExt) { assignedUploadId ->
                    directUploadId = assignedUploadId
                    deps.patch { it.copy(uploadId = assignedUploadId) }
                }
                when (result) {
                    // Already committed: only the complete call is repeated. With no upload to
                    // complete, the transcription the server named is the result.
                    is DirectOutcome.AlreadyDone -> return TakeResult(
                        directUploadId?.let(deps::complete) ?: ApiClient.Created(result.transcriptionId, "transcribing"),
                        TakeSender.PATH_DIRECT, 0)
                    is DirectOutcome.Uploaded -> {
                // upload_id is adopted before complete, so an interrupted complete is recoverable.
                directUploadId = result.uploadId
                try { return TakeResult(deps.complete(result.uploadId), TakeSender.PATH_DIRECT, result.resumedParts) }
                catch (f: ApiException) {
                    // Parts not yet visible to complete: send the same upload_id once more.
                    if (f.code == "upload_incomplete" && directIncompleteAttempts < 2) { directIncompleteAttempts++; continue }
                    // Clearing uploadId makes the next attempt start a fresh upload. An
                    // IOException is not an ApiException, so it is classified as transient and
                    // retried.
                    if (f.code == "upload_expired") { deps.patch { it.copy(uploadId = null) }; throw IOException("upload session expired before complete") }
                    // Other complete rejections are passed on and never start a legacy upload.
                    throw f
                }
                    }
                }
            } catch (d: DirectUnavailable) {
                // Without any network the attempt fails; other direct failures fall back below.
                if (d.reason == "network" && !deps.hasNetwork()) throw IOException("no network while reaching the bucket")
                // A local copy is needed because directUploadId is reassigned inside the lambda
                // and cannot be smart-cast.
                val uid = directUploadId
                // A cancel failure is ignored so the fallback or failure below still happens.
                if (uid != null) runCatching { deps.cancelUpload(uid) }  // release the abandoned direct upload
                // Too large for the legacy path: fail instead of falling back.
                if (overLegacy) {
                    // Whole megabytes, truncated: 250 MB plus one byte reports 250.
                    deps.fallbackEvent(d.reason, overLegacy, (sizeBytes / UploadCaps.MB).toInt())
                    // directUnavailable is left unset, so a later attempt tries direct again
                    // rather than a legacy path that cannot take the file.
                    deps.patch { it.copy(uploadId = null) }
                    // A 413 is classified as permanent, so the item is given up, not retried.
                    throw ApiException(413, "too_large", "too_large",
                        tooLargeOnThisNetworkMessage(caps.legacyMaxBytes))
                }
                // Once-per-item fallback to the legacy path.
                deps.fallbackEvent(d.reason, overLegacy, (sizeBytes / UploadCaps.MB).toInt())
                // directUnavailable makes later attempts go straight to legacy through the early
                // return above.
                deps.patch { it.copy(uploadId = null, directUnavailable = true) }
                return TakeResult(deps.legacy(), TakeSender.PATH_FALLBACK, 0)
            }
        }
    }
}
