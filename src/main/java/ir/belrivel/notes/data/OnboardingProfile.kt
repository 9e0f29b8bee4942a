package ir.belrivel.notes.data

import org.json.JSONObject

/**
 * Everything we learn about the user during onboarding.
 */
data class OnboardingProfile(
    val useCase: String? = null,
    val jobRole: String? = null,    // null when useCase isn't a work use case
    val company: String? = null,    // null when useCase isn't a work use case
    val foundVia: String? = null,
) {
    /**
     * True when every field is null or blank.
     */
    fun isEmpty(): Boolean =
        useCase.isNullOrBlank() && jobRole.isNullOrBlank() &&
            company.isNullOrBlank() && foundVia.isNullOrBlank()

    /** JSON form of the profile; blank job role and company are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        // Only null is skipped for use case and found-via, so a blank value is still sent; job
        // role and company also drop blank strings.
        useCase?.let { put("use_case", it) }
        jobRole?.takeIf { it.isNotBlank() }?.let { put("job_role", it) }
        company?.takeIf { it.isNotBlank() }?.let { put("company", it) }
        foundVia?.let { put("found_via", it) }
    }
}
