/*
 * Version details copied from the server response into UpdateState.Force or UpdateState.Soft.
 */
package ir.belrivel.notes.ui.update

data class UpdateInfo(
    val latestVersion: String,
    val latestBuild: Int,
    val message: String,
    val apkUrl: String,
    val apkSha256: String,
)
