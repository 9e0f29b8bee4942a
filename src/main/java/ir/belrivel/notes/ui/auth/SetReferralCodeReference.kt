/*
 * A single-argument callable that passes each String to setReferralCode on its bound
 * LoginViewModel receiver.
 */
package ir.belrivel.notes.ui.auth

internal class SetReferralCodeReference(boundReceiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        boundReceiver,
        ir.belrivel.notes.ui.auth.LoginViewModel::class.java,
        "setReferralCode",
        "setReferralCode(Ljava/lang/String;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The receiver is cast on each call; binding anything but a LoginViewModel makes every invoke
     * fail.
     */
    override fun invoke(p1: String) {
        (this.receiver as ir.belrivel.notes.ui.auth.LoginViewModel).setReferralCode(p1)
    }
}
