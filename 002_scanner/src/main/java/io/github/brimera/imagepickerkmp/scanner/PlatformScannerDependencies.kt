package io.github.brimera.imagepickerkmp.scanner

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

/** What the scanner camera needs from the screen once its preview view exists. */
class PlatformScannerDependencies(
    val context: Context,
    val lifecycleOwner: LifecycleOwner,
    val previewView: PreviewView
)
