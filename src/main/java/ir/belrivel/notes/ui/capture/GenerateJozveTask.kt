package ir.belrivel.notes.ui.capture

/** Asks the server to generate the jozve for the given note. */
internal class GenerateJozveTask(
    private val viewModel: CaptureViewModel,
    private val id: String,
) {
    suspend fun run() {
        // Only requests generation; any returned value is ignored here.
        viewModel.api.generateJozve(id)
    }
}
