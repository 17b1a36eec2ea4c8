/*
 * Shows a single icon that reports image quality, HD or SD, tinted with the supplied color. As a
 * plain composable function type with no receiver, it can be passed as a slot lambda.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.Sd
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.stringResource

internal class ImageConfirmationQualityIcon(
    private val isHD: Boolean,
    private val resolvedIconColor: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val icon = if (isHD) Icons.Default.Hd else Icons.Default.Sd
        // The description follows the same flag as the icon, so screen readers announce the
        // quality that is drawn.
        val description = if (isHD) stringResource(StringResource.HD_QUALITY_DESCRIPTION) else stringResource(StringResource.SD_QUALITY_DESCRIPTION)
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = resolvedIconColor
        )
    }
}
