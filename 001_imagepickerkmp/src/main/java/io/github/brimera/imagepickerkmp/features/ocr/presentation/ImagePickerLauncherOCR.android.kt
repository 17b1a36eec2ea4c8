/*
 * Wraps the image picker so that a picked or captured photo is sent to a cloud text-extraction
 * provider while a progress dialog follows the work. The composable first requires a
 * ComponentActivity, then checks the provider's API key whenever the scan mode changes and reports
 * failures through config.onError. Picking a photo launches a coroutine that moves shared Compose
 * state from UPLOADING to PROCESSING and then to SUCCESS or ERROR. The dialog reads that state,
 * and a successful result goes to config.onOCRCompleted.
 */
package io.github.brimera.imagepickerkmp.features.ocr.presentation

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.GalleryConfig
import io.github.brimera.imagepickerkmp.domain.config.ImagePickerConfig
import io.github.brimera.imagepickerkmp.domain.config.PermissionAndConfirmationConfig
import io.github.brimera.imagepickerkmp.domain.extensions.loadBytes
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.features.ocr.annotations.ExperimentalOCRApi
import io.github.brimera.imagepickerkmp.features.ocr.data.analyzers.CloudOCRAnalyzer
import io.github.brimera.imagepickerkmp.features.ocr.data.integration.CustomService
import io.github.brimera.imagepickerkmp.data.providers.CloudOCRProvider
import io.github.brimera.imagepickerkmp.features.ocr.model.ImagePickerOCRConfig
import io.github.brimera.imagepickerkmp.features.ocr.model.OCRProcessState
import io.github.brimera.imagepickerkmp.domain.models.ScanMode
import io.github.brimera.imagepickerkmp.features.ocr.presentation.components.OCRProgressDialog
import io.github.brimera.imagepickerkmp.features.ocr.utils.APIKeyValidator
import io.github.brimera.imagepickerkmp.features.ocr.utils.MissingAPIKeyException
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.getStringResource
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImagePickerLauncher
import io.github.brimera.imagepickerkmp.presentation.ui.extensions.getActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
@ExperimentalOCRApi
public fun ImagePickerLauncherOCR(config: ImagePickerOCRConfig) {
    val activity = LocalContext.current.getActivity()

    // Without a ComponentActivity nothing else is composed, and the error is sent once from an
    // effect rather than during composition.
    if (activity !is ComponentActivity) {
        LaunchedEffect(Unit) {
            config.onError(Exception(getStringResource(StringResource.INVALID_CONTEXT_ERROR)))
        }
        return
    }

    // Keyed on scanMode, so the key check reruns only when the mode changes, not on every
    // recomposition.
    LaunchedEffect(config.scanMode) {
        try {
            val providerToValidate = when (config.scanMode) {
                is ScanMode.Cloud -> config.scanMode.provider
            }
            APIKeyValidator.validateProvider(providerToValidate)
        } catch (e: MissingAPIKeyException) {
            val providerToValidate = when (config.scanMode) {
                is ScanMode.Cloud -> config.scanMode.provider
            }
            // A missing key is reported again with the provider's setup instructions appended
            // after a blank line, keeping the original exception as the cause.
            val instructions = APIKeyValidator.getApiKeyInstructions(providerToValidate)
            val enhancedException = MissingAPIKeyException(
                "${e.message}\n\nInstructions: $instructions",
                e
            )
            config.onError(enhancedException)
        } catch (e: Exception) {
            // Any other validation failure is passed on unchanged.
            config.onError(e)
        }
    }

    // The dialog below reads these three states and the analysis coroutine writes them; that
    // coroutine switches to the Main dispatcher before each write.
    var isProcessingOCR by remember { mutableStateOf(false) }
    var currentOCRState by remember { mutableStateOf(OCRProcessState.UPLOADING) }
    var ocrErrorMessage by remember { mutableStateOf<String?>(null) }
    // Analysis belongs to this composition: leaving it cancels a running one.
    val analysisScope = rememberCoroutineScope()

// Closing the dialog reports a cancel only when it shows an error; during upload or processing it
// just hides the dialog, and the running analysis still finishes and delivers its result.
val onDismissOCRDialog = {
    isProcessingOCR = false
    if (currentOCRState == OCRProcessState.ERROR) {
        config.onCancel()
    }
}


    OCRProgressDialog(
        isVisible = isProcessingOCR,
        currentState = currentOCRState,
        cloudProvider = when (config.scanMode) {
            is ScanMode.Cloud -> config.scanMode.provider
            else -> null
        },
        configurableIndicators = config.extractionIndicators,
        errorMessage = ocrErrorMessage,
        onDismiss = onDismissOCRDialog
    )

    // Each pick resets all three states, so an earlier error message or success step does not show
    // for the new photo.
    val startOCRAnalysis: (PhotoResult) -> Unit = { photoResult ->
        isProcessingOCR = true
        currentOCRState = OCRProcessState.UPLOADING
        ocrErrorMessage = null

        analysisScope.launch(Dispatchers.IO) {
            try {
                // The fixed 800 ms pause keeps the UPLOADING step visible before PROCESSING;
                // nothing is uploaded during it.
                delay(800)
                withContext(Dispatchers.Main) {
                    currentOCRState = OCRProcessState.PROCESSING
                }

                val ocrResult = when (config.scanMode) {
                    is ScanMode.Cloud -> {
                        // Gemini gets an analyzer built from its API key, Custom gets the loaded
                        // bytes with MIME type and file name, and any other provider throws, which
                        // lands in the ERROR state below.
                        when (config.scanMode.provider) {
                            is CloudOCRProvider.Gemini -> {
                                val analyzer = CloudOCRAnalyzer(config.scanMode.provider.apiKey)
                                analyzer.analyzeImage(photoResult)
                            }
                            is CloudOCRProvider.Custom -> {
                                val customService = CustomService(config.scanMode.provider)
                                customService.extractText(
                                    photoResult.loadBytes(),
                                    photoResult.mimeType,
                                    photoResult.fileName
                                )
                            }
                            else -> {
                                throw IllegalArgumentException("Provider not supported: ${config.scanMode.provider}")
                            }
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    currentOCRState = OCRProcessState.SUCCESS
                    // SUCCESS stays on screen for 1.5 s before the dialog closes, and the result
                    // callback then runs on the Main dispatcher.
                    delay(1500)
                    isProcessingOCR = false
                    config.onOCRCompleted(ocrResult)
                }
            } catch (e: Exception) {
                // Failures keep the dialog open in the ERROR state with the message, falling back
                // to a fixed text when the exception has none; onError is not called here, and
                // closing the dialog triggers onCancel instead.
                withContext(Dispatchers.Main) {
                    currentOCRState = OCRProcessState.ERROR
                    ocrErrorMessage = e.message ?: "Unknown error in ocr analysis"
                }
            }
        }
    }

    // Picker failures hide any open dialog and go straight to config.onError.
    val onImagePickerError: (Exception) -> Unit = { error ->
        isProcessingOCR = false
        config.onError(error)
    }

    // maxImages = 1, so each gallery pick hands startOCRAnalysis a single PhotoResult.
    val imagePickerConfig = ImagePickerConfig(
        onPhotoCaptured = startOCRAnalysis,
        onError = onImagePickerError,
        onDismiss = config.onCancel,
        cameraCaptureConfig = CameraCaptureConfig(
            permissionAndConfirmationConfig = PermissionAndConfirmationConfig(showConfirmation = true),
            galleryConfig = GalleryConfig(
                false,
                allowedMimeTypes = config.allowedMimeTypes,
                maxImages = 1
            )
        ),
        enableCrop = config.enableCrop
    )
    ImagePickerLauncher(imagePickerConfig)
}
