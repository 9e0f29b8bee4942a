/*
 * A String callable that hands each value to setPhone on the LoginViewModel it was bound to.
 */
package ir.belrivel.notes.ui.auth

internal class SetPhoneReference(boundReceiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        boundReceiver,
        ir.belrivel.notes.ui.auth.LoginViewModel::class.java,
        "setPhone",
        "setPhone(Ljava/lang/String;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The receiver is checked only here, so a wrong receiver fails at invoke, not at construction.
     */
    override fun invoke(p1: String) {
        (this.receiver as ir.belrivel.notes.ui.auth.LoginViewModel).setPhone(p1)
    }
}
