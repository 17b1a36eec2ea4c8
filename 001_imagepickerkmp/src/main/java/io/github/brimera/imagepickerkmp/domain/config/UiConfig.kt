package io.github.brimera.imagepickerkmp.domain.config

import androidx.compose.ui.graphics.vector.ImageVector

/** Icon overrides for the picker screens; the retry buttons use galleryIcon when it is set. */
data class UiConfig(
    val galleryIcon: ImageVector? = null
)
