package ir.belrivel.notes.upload

import ir.belrivel.notes.net.ApiException
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Direct object-storage send engine: start (or resume) a session, then PUT
 * each part to its presigned URL with retries.
 *
 * All network access goes through [DirectIO].
 *
 * [firstMinutes] and [startSec] are passed through to the start body unchanged.
 *
 * Outcomes:
 *   - server off / network -> DirectUnavailable, for the caller's legacy fallback.
 *   - already_completed -> AlreadyDone(transcriptionId).
 *   - Uploaded once every part has landed.
 */
object DirectUploader {

    /** Attempts per part before the upload gives up. */
    const val PART_TRIES = 4

    fun send(
        io: DirectIO,
        file: File,
        ext: String,
        requestId: String,
        durationSec: Int?,
        purpose: String,
        noteId: String?,
        uploadId: String?,
        onSession: (String) -> Unit,
        onProgress: (sent: Long, total: Long) -> Unit,
        onPartLanded: () -> Unit,
        cancelled: () -> Boolean,
        firstMinutes: Int? = null,
        startSec: Int? = null,
    ): DirectOutcome {
        // Read once: the same size goes in the start body and caps every progress report, so a
        // file that changes during the upload is not re-measured.
        val total = file.length()

        // Start (or resume) the session. Server-off codes become
        // DirectUnavailable, already_completed becomes AlreadyDone, and any
        // other code rethrows.
        val session: UploadSession = try {
            if (uploadId != null) {
                try {
                    io.resume(uploadId)
                } catch (e: ApiException) {
                    // 410 / 404: the old session is gone, so start a fresh one.
                    // `direct_upload_unavailable` is also a 404 and goes to the
                    // fallback below instead, hence the exclusion.
                    if ((e.httpStatus == 410 || e.httpStatus == 404) &&
                        e.code != "direct_upload_unavailable"
                    ) {
                        startFresh(
                            io, requestId, total, ext, purpose, noteId,
                            durationSec, firstMinutes, startSec,
                        )
                    } else {
                        throw e
                    }
                }
            } else {
                startFresh(
                    io, requestId, total, ext, purpose, noteId, durationSec,
                    firstMinutes, startSec,
                )
            }
        } catch (e: ApiException) {
            val unavailable = serverOff(e)
            if (unavailable != null) throw unavailable
            val completedId = completedId(e)
            if (completedId != null) return DirectOutcome.AlreadyDone(completedId)
            throw e
        }
        // Runs before any PUT, so the caller holds the session id even if the first part fails.
        onSession(session.uploadId)

        var sentBase = 0L
        var reported = 0L
        fun report(sent: Long) {
            // Progress never goes backwards or past total: a retried part restarts its byte count
            // from zero, but the reported value keeps its earlier maximum.
            reported = max(reported, min(sent, total))
            onProgress(reported, total)
        }

        for (already in session.done) {
            // The last part can be short. For example, with total 25 MB and partSize 10 MB, part 3
            // starts at 20 MB and adds min(10, 5) = 5 MB.
            sentBase += min(session.partSize, total - offset(session, already))
        }
        var partConfirmed = session.done.isNotEmpty()
        report(sentBase) // parts already on the server count from the start

        // Two status-0 PUTs in a row before any part has landed in this
        // session mean no bytes reached the bucket: the session is aborted
        // (one best-effort try) and the upload is handed off as
        // DirectUnavailable.
        val parts = session.parts
        var zeroStatusStreak = 0
        partLoop@ for (p in parts) {
            var url = p.url
            var refreshed = false
            var attempt = 1
            while (true) {
                if (cancelled()) throw java.util.concurrent.CancellationException("upload stopped")
                val offset = offset(session, p.n)
                // Captured per attempt so the progress callback adds this part's bytes to the base
                // as it stood before the part.
                val landed = sentBase
                val code = io.putPart(
                    url, file, offset, p.size,
                    onSent = { sentNow -> report(min(landed + sentNow, total)) },
                )
                if (cancelled()) throw java.util.concurrent.CancellationException("upload stopped")
                if (code !in 200..299) {
                    if (code == 0) {
                        // Counts status-0 results in a row across parts. Any other non-2xx status
                        // resets it, and so does a landed part.
                        zeroStatusStreak++
                        if (!partConfirmed && zeroStatusStreak >= 2) {
                            // Best-effort abort; a failed cancel must not block
                            // the fallback.
                            if (cancelled()) throw java.util.concurrent.CancellationException("upload stopped")
                            runCatching { io.cancel(session.uploadId) }
                            throw DirectUnavailable("network")
                        }
                    } else {
                        zeroStatusStreak = 0
                    }
                    // A 403 on the final attempt gets no refresh and falls through to the failure
                    // below.
                    if (code == 403 && attempt < PART_TRIES) {
                        // Presigned URL refused: one /resume mints fresh URLs.
                        val resumed = try {
                            io.resume(session.uploadId)
                        } catch (e: ApiException) {
                            val completedId = completedId(e)
                            if (completedId != null) return DirectOutcome.AlreadyDone(completedId)
                            val unavailable = serverOff(e)
                            if (unavailable != null) throw unavailable
                            throw IOException("resume failed: ${e.code.ifBlank { "http_${e.httpStatus}" }}")
                        }
                        val fresh = resumed.parts.find { it.n == p.n }
                        // Leaves only the retry loop: the code after it adds p.size and reports
                        // the part as landed.
                        if (fresh == null) break // no longer pending on the server: count it as landed
                        url = fresh.url
                        refreshed = true
                    } else {
                        refreshed = false
                    }
                    if (attempt >= PART_TRIES) {
                        throw IOException("part ${p.n} failed with bucket status $code")
                    }
                    // No delay right after a URL refresh.
                    if (!refreshed) io.delay(attempt * 1000L)
                    attempt++
                    continue
                }
                break
            }
            sentBase += p.size
            // A part the bucket accepted disarms the not-started handoff for
            // the rest of the session.
            partConfirmed = true
            zeroStatusStreak = 0
            onPartLanded()
            report(sentBase)
        }

        // The count is the parts the server already had when this run started, not the parts sent
        // now.
        return DirectOutcome.Uploaded(session.uploadId, session.done.size)
    }

    private fun startFresh(
        io: DirectIO, requestId: String, total: Long, ext: String, purpose: String,
        noteId: String?, durationSec: Int?, firstMinutes: Int?, startSec: Int?,
    ): UploadSession = io.start(
        StartBody(
            requestId = requestId,
            size = total,
            ext = ext,
            purpose = purpose,
            noteId = noteId,
            durationHintSec = durationSec?.takeIf { it > 0 },
            firstMinutes = firstMinutes,
            startSec = startSec,
        ),
    )

    /**
     * Parts are numbered from 1. With partSize 10 MB, part 3 starts at byte 20 MB.
     */
    private fun offset(session: UploadSession, partN: Int): Long =
        (partN - 1) * session.partSize

    /** `direct_upload_unavailable` and `too_many_uploads` both send the
     *  caller to the legacy path. */
    private fun serverOff(e: ApiException): DirectUnavailable? {
        // Checked before already_completed at both call sites, so a server-off code always wins.
        if (e.code == "direct_upload_unavailable" || e.code == "too_many_uploads") {
            return DirectUnavailable("server_off")
        }
        return null
    }

    /** already_completed carries the finished transcription id in the error
     *  body's transcription_id field. */
    private fun completedId(e: ApiException): String? {
        if (e.code != "already_completed") return null
        return e.body?.optString("transcription_id")?.takeIf { it.isNotBlank() }
    }
}
