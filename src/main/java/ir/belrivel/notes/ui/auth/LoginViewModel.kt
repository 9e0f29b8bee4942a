/*
 * Drives a two-step phone sign-in: the phone step normalises input and requests a one-time code
 * over a chosen channel, and the code step verifies it and stores the session. All screen state
 * lives in one LoginUi value held in a StateFlow, and every change replaces it with a copy.
 * Network calls run on the IO dispatcher inside viewModelScope, and the busy flag keeps automatic
 * verification from starting a second request.
 */
package ir.belrivel.notes.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.AppMetricaAnalytics
import ir.belrivel.notes.analytics.AttributionSync
import ir.belrivel.notes.analytics.InstallSource
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.notify.PushRegistration
import ir.belrivel.notes.util.toAsciiDigits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel : ViewModel() {
    private val api = ApiClient()
    private val _ui = MutableStateFlow(LoginUi())
    val ui: StateFlow<LoginUi> = _ui.asStateFlow()

    /**
     * Keeps the countdown coroutine so a restart or back() can cancel it. Without this, two loops
     * could each subtract a second per tick.
     */
    private var resendJob: Job? = null

    fun setPhone(v: String) {
        // ارقام پارسی/عربی را هم به انگلیسی تبدیل میکنیم، بعد فقط ارقام را نگه میداریم.
        val digits = toAsciiDigits(v).filter { it in '0'..'9' }.take(11)
        _ui.value = _ui.value.copy(phone = digits, error = null)
    }

    fun setReferralCode(v: String) {
        // Only uppercased here; trimming and blank-to-null happen in verify().
        _ui.value = _ui.value.copy(referralCode = v.uppercase())
    }

    fun setCode(v: String) {
        val digits = toAsciiDigits(v).filter { it in '0'..'9' }.take(6)
        _ui.value = _ui.value.copy(code = digits, error = null)
        // Typing the sixth digit submits on its own. A direct verify() call accepts as few as four
        // digits.
        if (digits.length == 6 && !_ui.value.busy) verify()
    }

    fun sendCode(channel: String = "sms") {
        val phone = _ui.value.phone
        // Ten or eleven digits pass. Nine digits set an error with no network call.
        if (phone.length < 10) {
            _ui.value = _ui.value.copy(error = "شماره موبایل معتبر نیست. فقط شماره موبایل ایران پذیرفته می\u200cشود.")
            return
        }
        _ui.value = _ui.value.copy(busy = true, channel = channel, error = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.requestOtp(phone, channel) }
                PostHogAnalytics.loginStarted(channel)
                _ui.value = _ui.value.copy(step = LoginStep.Code, busy = false)
                // The bale channel gets no resend countdown, so resendIn keeps its current value.
                if (channel != "bale") startResendTimer()
            } catch (e: ApiException) {
                // Only a 422 gets the bale-specific message; every other status shows the generic
                // failure text.
                val friendly = if (e.httpStatus == 422) "ارسال کد با بله ممکن نیست. کد را پیامک کن."
                else "ارسال کد ناموفق بود"
                _ui.value = _ui.value.copy(busy = false, error = friendly)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(busy = false, error = "ارسال کد ناموفق بود")
            }
        }
    }

    fun verify() {
        // This snapshot is what gets sent, so edits made while the request runs are ignored.
        val state = _ui.value
        if (state.code.length < 4) {
            _ui.value = state.copy(error = "کد را وارد کن")
            return
        }
        _ui.value = state.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    // A blank or whitespace-only referral code is sent as null.
                    val referralCode = state.referralCode.trim().ifBlank { null }
                    api.verifyOtp(
                        state.phone,
                        state.code,
                        "android",
                        InstallSource.getChannel(),
                        "direct",
                        referralCode,
                        Session.onboardingProfiles()?.read(),
                    )
                }
                // The token is saved first and the session marked signed in, so push
                // registration (which needs it) runs. Each later step is wrapped in runCatching,
                // so a failing push or analytics call never breaks the sign-in.
                Session.tokenStore().save(res.token, res.accountId)
                Session.onAuthenticated()
                runCatching { Session.onboardingProfiles()?.clear() }
                // تلاش برای ثبت دستگاه پوش — شکستش نباید ورود را مختل کند
                runCatching { PushRegistration.register() }
                runCatching {
                    AppMetricaAnalytics.loginCompleted(res.isNewUser)
                    AppMetricaAnalytics.setProfileId(res.accountId)
                }
                runCatching {
                    PostHogAnalytics.identify(res.accountId)
                    PostHogAnalytics.loginCompleted(res.isNewUser)
                }
                runCatching { AttributionSync.sync() }
                // The view model outlives the sign-in: after a sign-out the login starts over.
                _ui.value = LoginUi()
            } catch (e: ApiException) {
                // A 401 means a wrong or expired code; any other status gets the generic sign-in
                // failure message.
                val msg = if (e.httpStatus == 401) "کد نادرست یا منقضی شده" else "ورود ناموفق بود"
                _ui.value = _ui.value.copy(busy = false, error = msg)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(busy = false, error = "ورود ناموفق بود")
            }
        }
    }

    fun back() {
        resendJob?.cancel()
        // Cancels the countdown and clears the code but keeps the phone, so the user can correct
        // it and resend.
        _ui.value = _ui.value.copy(step = LoginStep.Phone, code = "", error = null, resendIn = 0)
    }

    private fun startResendTimer() {
        resendJob?.cancel()
        _ui.value = _ui.value.copy(resendIn = RESEND_SECONDS)
        resendJob = viewModelScope.launch {
            // Counts down from 120 with one decrement per second, ending at 0 after about two
            // minutes. The loop also exits early if resendIn is set to 0 elsewhere.
            while (_ui.value.resendIn > 0) {
                delay(1_000)
                _ui.value = _ui.value.copy(resendIn = _ui.value.resendIn - 1)
            }
        }
    }

    private companion object {
        const val RESEND_SECONDS = 120
    }
}
