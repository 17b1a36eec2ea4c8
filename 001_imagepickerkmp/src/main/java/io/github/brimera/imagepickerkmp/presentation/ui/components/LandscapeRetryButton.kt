/*
 * Supplies the landscape retry button's content: an icon and then the retry label, both in the
 * given color. Like the landscape accept button, it hardcodes an 8.dp gap after the icon, while
 * the font weight still comes from ImagePickerUiConstants.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.brimera.imagepickerkmp.domain.config.ImagePickerUiConstants
import io.github.brimera.imagepickerkmp.domain.config.UiConfig
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.stringResource

/**
 * The suppression covers using a composable RowScope extension function type as the supertype.
 */
@Suppress("SUPERTYPE_IS_EXTENSION_OR_CONTEXT_FUNCTION_TYPE")
internal class LandscapeRetryButton(
    private val uiConfig: UiConfig,
    private val resolvedIconColor: Color
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // When UiConfig.galleryIcon is set, it overrides the Refresh default; the label text stays
        // the retry string either way.
        val retryIcon = uiConfig.galleryIcon ?: Icons.Default.Refresh
        Icon(
            imageVector = retryIcon,
            contentDescription = stringResource(StringResource.RETRY_BUTTON),
            modifier = Modifier.padding(end = 8.dp),
            tint = resolvedIconColor
        )
        Text(
            text = stringResource(StringResource.RETRY_BUTTON),
            color = resolvedIconColor,
            fontWeight = ImagePickerUiConstants.confirmationCardButtonTextFontWeight
        )
    }
}
