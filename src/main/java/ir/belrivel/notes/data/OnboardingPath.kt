@file:JvmName("OnboardingProfileKt")

package ir.belrivel.notes.data

/**
 * Work-profile questions (job role + company) are only asked for these use cases -
 * meetings and interviews. Single source of truth for every check of whether a use case
 * is a work use case.
 */
val WORK_USE_CASES = setOf("meeting", "interview")

/**
 * Null is never in the set, so no picked use case counts as non-work; matching is exact and
 * case-sensitive.
 */
fun isWorkUseCase(useCase: String?): Boolean = useCase in WORK_USE_CASES

/**
 * Applies a freshly-picked useCase to [this] profile, clearing any previously-entered job
 * role/company if the new use case isn't a work use case.
 */
fun OnboardingProfile.withUseCase(useCase: String?): OnboardingProfile =
    if (isWorkUseCase(useCase)) {
        copy(useCase = useCase)
    } else {
        // Dropping role and company here keeps stale work answers from being saved or sent after
        // switching to a non-work use case.
        copy(useCase = useCase, jobRole = null, company = null)
    }

/**
 * The ordered list of onboarding page keys for the profile [p]:
 *
 *  - `use_case` is always the first page.
 *  - a `work_profile` page exists only when the chosen use case is a work use case - see
 *    [isWorkUseCase].
 *  - `payoff` exists only once a use case has been picked.
 *  - `found_via` is always last.
 */
fun onboardingPath(p: OnboardingProfile): List<String> = buildList {
    add("use_case")
    if (isWorkUseCase(p.useCase)) add("work_profile")
    // For example, "meeting" gives use_case, work_profile, payoff, found_via, while nothing picked
    // gives just use_case, found_via.
    if (p.useCase != null) add("payoff")
    add("found_via")
}
