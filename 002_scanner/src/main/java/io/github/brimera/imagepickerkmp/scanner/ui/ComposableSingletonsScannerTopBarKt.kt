/*
 * Holds shared composable lambdas for the scanner top bar: a white close icon and a flash icon,
 * each forwarding to a private composable. The flash lambda has an AnimatedContentScope receiver
 * and a Boolean parameter, so it can serve directly as AnimatedContent content keyed on the flash
 * state.
 */
package io.github.brimera.imagepickerkmp.scanner.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsScannerTopBarKt {
    @Composable
    private fun CloseIconContent() {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Close",
            tint = Color.White,
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        CloseIconContent()
    }

    @Composable
    private fun FlashIconContent(flashOn: Boolean) {
        // Highlighted with the primary color while the flash is on
        Icon(
            imageVector = if (flashOn) Icons.Filled.FlashOn else Icons.Filled.FlashOff,
            contentDescription = "Flash",
            tint = if (flashOn) MaterialTheme.colorScheme.primary else Color.White,
        )
    }

    /**
     * The receiver scope goes unused; the Boolean alone picks icon and tint, e.g. false gives
     * FlashOff in white.
     */
    internal val flashIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { flashOn ->
        FlashIconContent(flashOn)
    }
}
