package ir.belrivel.notes.update

/**
 * Picks the stale files from a list of names: everything that isn't an
 * `avaje-<build>.apk` whose build is newer than the installed build.
 */
object UpdateCleanup {
    private val NAME = Regex("""^avaje-(\d+)\.apk$""")

    fun staleFiles(names: List<String>, installedBuild: Int): List<String> =
        names.filter { n ->
            val b = NAME.matchEntire(n)?.groupValues?.get(1)?.toIntOrNull() ?: return@filter true
            // An equal build is stale too.
            b <= installedBuild
        }
}
