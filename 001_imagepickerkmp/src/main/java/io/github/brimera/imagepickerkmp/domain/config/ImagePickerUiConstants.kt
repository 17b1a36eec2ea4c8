package io.github.brimera.imagepickerkmp.domain.config

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Sizes shared by the picker screens. */
object ImagePickerUiConstants {
    val confirmationCardButtonIconPadding = 8.dp
    val confirmationCardButtonTextFontWeight = FontWeight.Medium
}
