package ir.belrivel.notes.net

import org.json.JSONObject

/**
 * A non-success reply: the HTTP status, the server's error [code], its user-facing
 * [displayMessage], the survey question an answer error is about, and the whole JSON [body].
 */
class ApiException(
    val httpStatus: Int,
    val code: String,
    message: String,
    val displayMessage: String? = null,
    val questionId: String? = null,
    val body: JSONObject? = null,
) : Exception(message)
