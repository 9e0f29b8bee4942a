/*
 * Keeps a session token and account id in SharedPreferences, with the store chosen once when the
 * object is built. Encrypted prefs are tried first; if that throws, the error goes to Sentry, the
 * encrypted file is deleted and creation is retried once, and a second failure falls back to a
 * plain private file. Every accessor then works on that one chosen store, and writes use apply, so
 * they return before the data reaches disk.
 */
package ir.belrivel.notes.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import io.sentry.Sentry

class TokenStore(context: Context) {

    private val prefs = openPrefs(context.applicationContext)

    private fun openPrefs(context: Context): SharedPreferences {
        return try {
            encryptedPrefs(context)
        } catch (e: Throwable) {
            Sentry.captureException(e)
            runCatching {
                // Retry once after wiping the encrypted prefs; otherwise fall back to plain prefs.
                context.deleteSharedPreferences(ENCRYPTED_PREFS)
                // Deleting the file first discards any token and account id saved earlier, so a
                // store recovered this way starts empty.
                encryptedPrefs(context)
            }.getOrElse {
                context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE)
            }
        }
    }

    private fun encryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            ENCRYPTED_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private companion object {
        const val ENCRYPTED_PREFS = "avaje_session"
        const val FALLBACK_PREFS = "avaje_session_plain"
    }

    fun save(token: String, accountId: String) {
        prefs.edit().putString("token", token).putString("account_id", accountId).apply()
    }

    fun token(): String? = prefs.getString("token", null)

    fun accountId(): String? = prefs.getString("account_id", null)

    fun clear() {
        prefs.edit().clear().apply()
    }
}
