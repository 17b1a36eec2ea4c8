/*
 * Provides one shared composable lambda for a bottom-sheet drag-handle slot, wrapping a private
 * composable that draws the Material 3 default handle.
 */
package io.github.brimera.imagepickerkmp.scanner.ui

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsScannerPermissionSheetKt {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun DragHandleContent() {
        // Drag handle tinted with a faded onSurfaceVariant color
        BottomSheetDefaults.DragHandle(
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f),
        )
    }

    /**
     * Created once with the object, so every use shares one instance; the color is read from
     * MaterialTheme at composition, so it follows the current scheme.
     */
    internal val dragHandle: @Composable () -> Unit = {
        DragHandleContent()
    }
}
