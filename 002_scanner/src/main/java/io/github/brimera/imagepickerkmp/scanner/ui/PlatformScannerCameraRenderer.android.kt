/*
 * Embeds a CameraX PreviewView in Compose and passes it, with its context and the current
 * lifecycle owner, to the caller when the view is created. On every update pass, a touch listener
 * is reinstalled that reports each touch through onUserInteraction.
 */
package io.github.brimera.imagepickerkmp.scanner.ui

import android.annotation.SuppressLint
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.github.brimera.imagepickerkmp.scanner.PlatformScannerDependencies
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerCaptureManager

/**
 * The lint suppression covers the touch listener below, which never calls performClick.
 */
@Composable
@SuppressLint("ClickableViewAccessibility")
internal fun PlatformScannerCameraRenderer(
    onPreviewViewReady: (PlatformScannerDependencies) -> Unit,
    scanner: ScannerCaptureManager?,
    modifier: Modifier,
    onUserInteraction: () -> Unit
) {
    // Read during composition because the factory lambda cannot read CompositionLocals itself.
    val lifecycleOwner = LocalLifecycleOwner.current

    // The factory runs only when a view is created, so onPreviewViewReady fires once per
    // PreviewView, before update.
    AndroidView(
        factory = { context ->
            PreviewView(context).also { pv ->
                onPreviewViewReady(
                    PlatformScannerDependencies(
                        context = context,
                        lifecycleOwner = lifecycleOwner,
                        previewView = pv
                    )
                )
            }
        },
        modifier = modifier.fillMaxSize(),
        update = { previewView ->
            // Report touches without consuming them
            previewView.setOnTouchListener { _, _ ->
                onUserInteraction()
                false
            }
        }
    )
}
