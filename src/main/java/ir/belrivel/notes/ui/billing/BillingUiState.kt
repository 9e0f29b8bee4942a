/*
 * Purchase screen states: idle, working, success carrying the returned Me, or an error holding its
 * display message.
 */
package ir.belrivel.notes.ui.billing

import ir.belrivel.notes.net.ApiClient

/** وضعیت صفحهٔ «خرید بسته». */
sealed interface BillingUiState {
    data object Idle : BillingUiState
    data object Working : BillingUiState
    data class Success(val me: ApiClient.Me) : BillingUiState
    data class Error(val message: String) : BillingUiState
}
