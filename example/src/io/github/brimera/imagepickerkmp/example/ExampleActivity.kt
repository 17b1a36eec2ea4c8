package io.github.brimera.imagepickerkmp.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.brimera.imagepickerkmp.data.network.KtorInstance
import io.github.brimera.imagepickerkmp.data.providers.CloudOCRProvider
import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.ImagePickerConfig
import io.github.brimera.imagepickerkmp.domain.config.PermissionAndConfirmationConfig
import io.github.brimera.imagepickerkmp.domain.models.MimeType
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.domain.models.ScanMode
import io.github.brimera.imagepickerkmp.features.ocr.annotations.ExperimentalOCRApi
import io.github.brimera.imagepickerkmp.features.ocr.model.ImagePickerOCRConfig
import io.github.brimera.imagepickerkmp.features.ocr.presentation.ImagePickerLauncherOCR
import io.github.brimera.imagepickerkmp.picker.ImagePickerResult
import io.github.brimera.imagepickerkmp.picker.rememberImagePickerKMP
import io.github.brimera.imagepickerkmp.presentation.ui.components.GalleryPickerLauncher
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImagePickerLauncher
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerPickerState
import io.github.brimera.imagepickerkmp.scanner.picker.rememberScannerPicker
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.Url

/**
 * The host app's part: one button for each job and the last outcome. The OCR button reads the
 * endpoint from the system property example.ocrUrl (by default the stand-in in stubs/ on this
 * machine). The "OCR: Gemini" button takes its key from example.geminiKey, and GeminiService's
 * requests go to example.geminiUrl (the same stand-in) in place of Gemini's host.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ocrUrl = System.getProperty("example.ocrUrl") ?: "http://127.0.0.1:8765/ocr/inference"
        val geminiKey = System.getProperty("example.geminiKey").orEmpty()
        val geminiUrl = Url(System.getProperty("example.geminiUrl") ?: "http://127.0.0.1:8765")
        KtorInstance.geminiClient = HttpClient(OkHttp) {
            install(HttpTimeout) { requestTimeoutMillis = 120_000L; socketTimeoutMillis = 120_000L }
            install(createClientPlugin("GeminiStandInHost") {
                onRequest { request, _ ->
                    request.url.protocol = geminiUrl.protocol
                    request.url.host = geminiUrl.host
                    request.url.port = geminiUrl.port
                }
            })
        }
        setContent { MaterialTheme { ExampleScreen(ocrUrl, geminiKey) } }
    }
}

private fun describe(photos: List<PhotoResult>) = photos.joinToString { "${it.fileName} (${it.width}×${it.height}, ${it.fileSize} bytes)" }

@OptIn(ExperimentalOCRApi::class)
@Composable
private fun ExampleScreen(ocrUrl: String, geminiKey: String) {
    var outcome by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<String?>(null) }
    val picker = rememberImagePickerKMP()
    val scanner = rememberScannerPicker()
    LaunchedEffect(picker.result) {
        when (val result = picker.result) {
            is ImagePickerResult.Success -> outcome = describe(result.photos)
            is ImagePickerResult.Error -> outcome = result.exception.message.orEmpty()
            ImagePickerResult.Dismissed -> outcome = "Dismissed"
            ImagePickerResult.Idle -> {}
        }
    }
    LaunchedEffect(scanner.state) {
        when (val state = scanner.state) {
            is ScannerPickerState.Success -> outcome = state.result.code
            is ScannerPickerState.BatchSuccess -> outcome = state.results.joinToString { it.code }
            is ScannerPickerState.Error -> outcome = state.error.message.orEmpty()
            ScannerPickerState.Cancelled -> outcome = "Cancelled"
            else -> {}
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Camera", "Gallery", "OCR", "OCR: Gemini").forEach { name -> Button(onClick = { open = name }) { Text(name) } }
            Button(onClick = { picker.launchCamera() }) { Text("State: camera") }
            Button(onClick = { picker.launchGallery(allowMultiple = true) }) { Text("State: gallery") }
            Button(onClick = { scanner.launchScanner() }) { Text("Scanner") }
            Text(outcome)
        }
        val close = { open = null }
        when (open) {
            "Camera" -> ImagePickerLauncher(
                ImagePickerConfig(
                    onPhotoCaptured = { outcome = describe(listOf(it)); close() },
                    onError = { outcome = it.message.orEmpty() },
                    onDismiss = close,
                    cameraCaptureConfig = CameraCaptureConfig(
                        permissionAndConfirmationConfig = PermissionAndConfirmationConfig(showConfirmation = true)
                    ),
                    enableCrop = true
                )
            )
            "Gallery" -> GalleryPickerLauncher(
                onPhotosSelected = { outcome = describe(it); close() },
                onError = { outcome = it.message.orEmpty(); close() },
                onDismiss = { outcome = "Dismissed"; close() },
                allowMultiple = true,
                mimeTypes = listOf(MimeType.IMAGE_ALL),
                selectionLimit = 10,
                cameraCaptureConfig = null,
                enableCrop = false,
                fileFilterDescription = null,
                includeExif = false
            )
            "OCR", "OCR: Gemini" -> ImagePickerLauncherOCR(
                ImagePickerOCRConfig(
                    scanMode = ScanMode.Cloud(
                        if (open == "OCR") CloudOCRProvider.Custom("Local OCR", ocrUrl) else CloudOCRProvider.Gemini(geminiKey)
                    ),
                    onOCRCompleted = { outcome = it.fullText; close() },
                    onError = { outcome = it.message.orEmpty() },
                    onCancel = close
                )
            )
        }
    }
}
