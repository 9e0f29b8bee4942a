/*
 * A one-argument callable bound to a LoginViewModel that forwards each String it receives to
 * setCode.
 */
package ir.belrivel.notes.ui.auth

internal class SetCodeReference(boundReceiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        boundReceiver,
        ir.belrivel.notes.ui.auth.LoginViewModel::class.java,
        "setCode",
        "setCode(Ljava/lang/String;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * Any receiver other than a LoginViewModel, null included, fails this cast on every call.
     */
    override fun invoke(p1: String) {
        (this.receiver as ir.belrivel.notes.ui.auth.LoginViewModel).setCode(p1)
    }
}
