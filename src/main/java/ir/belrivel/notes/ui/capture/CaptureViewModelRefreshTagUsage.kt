package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

/** Per-tag usage. */
internal suspend fun CaptureViewModel.tagUsageNow(): List<ApiClient.TagUsage> = api.tagUsage()
