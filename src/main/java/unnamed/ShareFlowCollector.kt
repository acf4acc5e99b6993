package unnamed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes view-model events. Toasts are shown directly; send and open requests go to the host
 * callbacks.
 */
internal class ShareFlowCollector(
    private val onSendText: (String, String, String) -> Unit,
    private val onOpenFile: (String, String) -> Unit
) : FlowCollector<UiEvent> {
    override suspend fun emit(value: UiEvent) {
        when (value) {
            is UiEvent.Toast -> ResultUtils.show(value.message)
            is UiEvent.Open -> onOpenFile(value.name, value.path)
            is UiEvent.Send -> onSendText(value.text, value.subject, value.mimeType)
        }
    }
}
