/*
 * Draws the scanner camera's top bar as one full-width row, padded 8 dp. The close button sits at
 * the start, and the torch button sits at the end only when showTorchButton is true. Both clicks
 * go straight to the caller's callbacks, and the bar keeps no state of its own.
 */
package io.github.brimera.imagepickerkmp.scanner.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The scanner camera's top bar: close on the left, the torch switch on the right. */
@Composable
internal fun ScannerCameraTopBar(
    torchOn: Boolean,
    showTorchButton: Boolean,
    onBack: () -> Unit,
    onToggleTorch: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        IconButton(onClick = onBack, content = ComposableSingletonsScannerTopBarKt.closeIcon)
        // With the torch button hidden, SpaceBetween leaves the close button alone at the start.
        if (showTorchButton) {
            IconButton(onClick = onToggleTorch) {
                // AnimatedContent is keyed on torchOn, so flashIcon gets the current on/off value
                // and changes with a transition each time the caller flips it.
                AnimatedContent(targetState = torchOn, label = "torch", content = ComposableSingletonsScannerTopBarKt.flashIcon)
            }
        }
    }
}
