package ir.belrivel.notes.data

import ir.belrivel.notes.net.ApiClient

/** A draft for editing an existing catalogue template. */
fun draftFromTemplate(
    t: ApiClient.Template,
    presets: List<BlockPreset>,
): ComposerDraft = ComposerDraft(t.id, formFromTemplate(t, presets))

/** A fresh draft for creating a new template. */
fun emptyDraft(presets: List<BlockPreset>): ComposerDraft =
    ComposerDraft(null, formFromTemplate(null, presets))

/** The template's blocks, or null when it has none. */
private fun ApiClient.Template.blocksOf(): List<TemplateBlock>? =
    blocks?.takeIf(List<*>::isNotEmpty)

/** Whether the form and the template carry the same content of the same
 *  kind (blocks plus style note, or a freeform prompt). */
private fun sameContent(f: TemplateFormValue, t: ApiClient.Template): Boolean {
    // An empty block list counts as no blocks, so such a template is compared as freeform.
    val tb = t.blocksOf()
    return if (tb != null) {
        f.blocks != null &&
            sameBlocks(f.blocks, tb) &&
            f.style.trim() == t.style.orEmpty().trim()
    } else {
        // A form holding blocks never matches a freeform template, whatever the prompt says.
        f.blocks == null && f.prompt.trim() == t.prompt.trim()
    }
}

/**
 * Did the draft change anything worth saving? Name, content, detail level,
 * output language or action extraction.
 */
fun isChanged(d: ComposerDraft, picked: ApiClient.Template?): Boolean {
    // Without a picked template every draft counts as changed.
    picked ?: return true
    val f = d.form
    return !(
        f.name.trim() == picked.name.trim() &&
            sameContent(f, picked) &&
            f.detailLevel == ApiClient.TemplateSettings.detailLevelOrDefault(picked.detailLevel) &&
            f.outputLanguage == ApiClient.TemplateSettings.outputLanguageOrDefault(picked.outputLanguage) &&
            f.extractActions == picked.extractActions
        )
}

/** Save-write vs create-copy vs apply-as-is. `Picked` means nothing changed;
 *  `Created` covers both a renamed draft and the "picked == null" case. */
fun outcomeOf(d: ComposerDraft, picked: ApiClient.Template?): ComposerOutcome {
    if (picked == null) return ComposerOutcome.Created
    if (!isChanged(d, picked)) return ComposerOutcome.Picked
    // The same trimmed name writes over the picked template; a changed name saves a copy instead.
    return if (d.form.name.trim() == picked.name.trim()) ComposerOutcome.Edited
    else ComposerOutcome.Created
}

/**
 * The notice telling the user where the save goes. Null when [outcomeOf] is
 * `Picked`.
 */
fun saveNotice(d: ComposerDraft, picked: ApiClient.Template?): String? = when (outcomeOf(d, picked)) {
    ComposerOutcome.Picked -> null
    // Edited is only returned when picked is non-null, so the !! cannot throw.
    ComposerOutcome.Edited -> "تغییرات در قالب «${picked!!.name}» ذخیره می‌شود و یادداشت‌های بعدی هم با آن ساخته می‌شوند."
    ComposerOutcome.Created -> {
        val n = d.form.name.trim()
        if (n.isNotEmpty()) "به‌عنوان قالب تازه‌ی «$n» در قالب‌های من ذخیره می‌شود."
        else "برای ساختن قالب تازه، یک نام بنویس."
    }
}

/** Shared inline-validation gate (name-first, then the block/prompt message),
 *  null when savable or when nothing changed. */
fun blockReason(d: ComposerDraft, picked: ApiClient.Template?): String? {
    // An unchanged draft is never blocked, even with a blank name.
    if (outcomeOf(d, picked) == ComposerOutcome.Picked) return null
    val f = d.form
    return when {
        // The name is always required here, unlike formError, where showName gates it.
        f.name.trim().isEmpty() -> "برای ادامه، نام قالب را بنویس"
        f.blocks != null -> blocksError(f.blocks)
        f.prompt.trim().isEmpty() -> "برای ادامه، بنویس یادداشت چه شکلی باشد"
        else -> null
    }
}

/** The create/update body for the draft's form. */
fun saveBody(d: ComposerDraft): TemplateSaveBody = saveBodyOf(d.form)

/** Ready-made (built-in, or derived from a built-in) vs the user's own. */
fun isReadyMade(t: ApiClient.Template): Boolean = t.isBuiltin || t.originBuiltinId != null

/** One line listing the draft's non-blank block titles, or null when there
 *  are none. */
fun draftSummary(d: ComposerDraft): String? {
    // Null blocks yield no titles, so freeform drafts give null.
    val titles = d.form.blocks.orEmpty().map { it.title.trim() }.filter(String::isNotEmpty)
    return if (titles.isEmpty()) null else "بخش‌ها: " + titles.joinToString("، ")
}
