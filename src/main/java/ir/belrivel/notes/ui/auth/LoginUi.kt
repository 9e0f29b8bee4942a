/*
 * Login screen state; defaults start at phone entry via SMS, idle, with no error.
 */
package ir.belrivel.notes.ui.auth

data class LoginUi(
    val step: LoginStep = LoginStep.Phone,
    val phone: String = "",
    val code: String = "",
    val channel: String =
        "sms",
    val referralCode: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val resendIn: Int = 0,
)
