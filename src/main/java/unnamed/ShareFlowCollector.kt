/*
 * Routes each view-model UiEvent: messages go to ResultUtils.show, while open and share events go
 * to host callbacks with the URI as a string.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class ShareFlowCollector(
    private val onSendFile: (String, String, String) -> Unit,
    private val onOpenFile: (String, String, String) -> Unit
) : FlowCollector<UiEvent> {
    override suspend fun emit(value: UiEvent) {
        when (value) {
            is UiEvent.Message -> ResultUtils.show(value.message)
            is UiEvent.Open -> onOpenFile(value.uri.toString(), value.mime, value.fallbackTitle)
            is UiEvent.Share -> onSendFile(value.uri.toString(), value.uri.lastPathSegment.orEmpty(), value.mime)
        }
    }
}
