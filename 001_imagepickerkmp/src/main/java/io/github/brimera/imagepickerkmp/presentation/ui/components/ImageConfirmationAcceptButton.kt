/*
 * Supplies the accept button's content as an object: a check icon followed by a text label, each
 * tinted with the one color given at construction. Because the class is a composable RowScope
 * function type, an instance can be passed where row-scoped content is expected, and invoke
 * receives that row as its argument.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.github.brimera.imagepickerkmp.domain.config.ImagePickerUiConstants
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.stringResource

/**
 * Kotlin reports a diagnostic when an extension function type is used as a supertype, and this
 * suppression silences it for this class.
 */
@Suppress("SUPERTYPE_IS_EXTENSION_OR_CONTEXT_FUNCTION_TYPE")
internal class ImageConfirmationAcceptButton(
    private val resolvedIconColor: Color
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = stringResource(StringResource.ACCEPT_BUTTON),
            modifier = Modifier.padding(end = ImagePickerUiConstants.confirmationCardButtonIconPadding),
            tint = resolvedIconColor
        )
        Text(
            text = stringResource(StringResource.ACCEPT_BUTTON),
            color = resolvedIconColor,
            fontWeight = ImagePickerUiConstants.confirmationCardButtonTextFontWeight
        )
    }
}
