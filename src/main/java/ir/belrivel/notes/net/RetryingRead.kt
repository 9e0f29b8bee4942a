package ir.belrivel.notes.net

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

private const val READ_ATTEMPTS = 3

/**
 * Runs a read, trying it again (up to [READ_ATTEMPTS] tries, 1 s then 2 s apart) while it fails
 * at the transport level and the device is online. API errors and the last failure reach the
 * caller.
 */
suspend fun <T> retryingRead(ctx: Context, op: String, block: suspend () -> T): T {
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (e: Exception) {
            if (attempt >= READ_ATTEMPTS || !isTransportFailure(e) || !NetworkInfo.isOnline(ctx)) throw e
            Log.w("retryingRead", "$op: try $attempt failed", e)
            delay(attempt * 1_000L)
            attempt++
        }
    }
}

/** A socket-level failure of the client's network (anywhere in the cause chain), not a server reply. */
fun isTransportFailure(t: Throwable?): Boolean =
    generateSequence(t) { it.cause }.take(8).any {
        it is SocketException || it is SocketTimeoutException || it is UnknownHostException || it is SSLException
    }
