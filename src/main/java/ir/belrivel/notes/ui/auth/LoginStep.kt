package ir.belrivel.notes.ui.auth

/** Steps of the OTP login screen: phone number entry, then code entry. */
enum class LoginStep { Phone, Code }
