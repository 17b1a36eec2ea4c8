/*
 * Renders the progress dialog that ImagePickerLauncherOCR drives. All state lives with the caller,
 * and this composable only reads it and reports a close through onDismiss. The spinner shows in
 * UPLOADING and PROCESSING, and the caller's indicators show only in PROCESSING. The red message
 * and the close button show only in ERROR, so ERROR is the only state the user can close.
 */
package io.github.brimera.imagepickerkmp.features.ocr.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.brimera.imagepickerkmp.data.providers.CloudOCRProvider
import io.github.brimera.imagepickerkmp.features.ocr.model.OCRProcessState
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.stringResource

/**
 * Shows where the text extraction stands: the provider, a text for each state, the caller's
 * indicators while processing, and in ERROR the message with a close button (onDismiss).
 */
@Composable
fun OCRProgressDialog(
    isVisible: Boolean,
    currentState: OCRProcessState,
    cloudProvider: CloudOCRProvider?,
    configurableIndicators: List<String>,
    errorMessage: String?,
    onDismiss: () -> Unit
) {
    // When the dialog is hidden nothing is composed, so the caller's flag alone opens and closes
    // it.
    if (!isVisible) return
    val isError = currentState == OCRProcessState.ERROR
    // Back presses and outside taps call onDismiss only in ERROR, and earlier states ignore them
    // while the work runs.
    AlertDialog(
        onDismissRequest = { if (isError) onDismiss() },
        title = { cloudProvider?.let { Text(it.name) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (currentState == OCRProcessState.UPLOADING || currentState == OCRProcessState.PROCESSING) {
                    CircularProgressIndicator()
                }
                // The when is exhaustive with no else branch, so a new OCRProcessState will not
                // compile until it is given a text here.
                Text(
                    when (currentState) {
                        OCRProcessState.UPLOADING -> stringResource(StringResource.OCR_UPLOADING)
                        OCRProcessState.PROCESSING -> stringResource(StringResource.OCR_PROCESSING)
                        OCRProcessState.SUCCESS -> stringResource(StringResource.OCR_SUCCESS)
                        OCRProcessState.ERROR -> stringResource(StringResource.OCR_ERROR)
                    }
                )
                if (currentState == OCRProcessState.PROCESSING) {
                    configurableIndicators.forEach { Text(it) }
                }
                // In ERROR with a null message, only the generic error text appears.
                if (isError && errorMessage != null) {
                    Text(errorMessage, color = Color.Red)
                }
            }
        },
        confirmButton = {
            if (isError) {
                TextButton(onClick = onDismiss) { Text(stringResource(StringResource.CLOSE_BUTTON)) }
            }
        }
    )
}
