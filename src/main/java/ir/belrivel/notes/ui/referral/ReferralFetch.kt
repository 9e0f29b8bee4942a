package ir.belrivel.notes.ui.referral

import ir.belrivel.notes.net.ApiClient

/** Fetches the referral info from the API. */
suspend fun fetchReferral(api: ApiClient): ApiClient.Referral = api.getReferral()
