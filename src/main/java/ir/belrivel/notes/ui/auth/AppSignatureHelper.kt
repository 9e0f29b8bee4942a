/*
 * Turns each signing certificate of the running app into an 11-character hash: appSignatures gets
 * the certificates from signingCertsDer, renders each as lowercase hex with toHex, and passes it
 * with the package name to hash, dropping any certificate whose hash fails.
 */
package ir.belrivel.notes.ui.auth

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Build
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Computes Android's 11-character SMS Retriever app-signature hash.
 *
 * Algorithm:
 *   1. SHA-256 the "<package> <signing-cert-hex>" string
 *   2. Take the first 9 bytes of the digest
 *   3. Base64-encode them
 *   4. Take the first 11 chars
 *
 * Multiple results when the cert chain has more than one signer; all of
 * them are returned.
 */
object AppSignatureHelper {
    fun appSignatures(context: Context): List<String> {
        val packageName = context.packageName
        return signingCertsDer(context)
            .mapNotNull { der -> hash(packageName, toHex(der)) }
    }

    /**
     * The pre-P branch uses GET_SIGNATURES and PackageInfo.signatures, which are deprecated.
     */
    @Suppress("DEPRECATION")
    private fun signingCertsDer(context: Context): List<ByteArray> {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val info = pm.getPackageInfo(context.packageName, flags)
            // Missing signing info means no certificates, so appSignatures returns an empty list.
            val signingInfo: SigningInfo = info.signingInfo ?: return emptyList()
            val signatures =
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    // With one signer, the certificate history may also hold earlier rotated
                    // certificates, and each of them yields its own hash.
                    signingInfo.signingCertificateHistory
                }
            signatures.orEmpty().map { it.toByteArray() }
        } else {
            val flags = PackageManager.GET_SIGNATURES
            val info = pm.getPackageInfo(context.packageName, flags)
            info.signatures.orEmpty().map { it.toByteArray() }
        }
    }

    private fun hash(
        packageName: String,
        certHex: String,
    ): String? {
        val input = "$packageName $certHex"
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val sha = digest.digest(input.toByteArray(StandardCharsets.UTF_8))
            // Nine bytes encode to exactly 12 Base64 characters with no padding, so taking 11
            // below never runs past the end.
            val truncated = sha.copyOfRange(0, HASH_BYTES)
            val base64 = Base64.encodeToString(truncated, Base64.NO_PADDING or Base64.NO_WRAP)
            base64.substring(0, HASH_CHARS)
        } catch (e: Exception) {
            // A failed digest yields null, which mapNotNull in appSignatures drops from the
            // result.
            null
        }
    }

    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255 and
            // prints as "ff".
            val v = b.toInt() and 0xFF
            sb.append("0123456789abcdef"[v ushr 4])
            sb.append("0123456789abcdef"[v and 0x0F])
        }
        return sb.toString()
    }

    private const val HASH_BYTES = 9
    private const val HASH_CHARS = 11
}
