package io.github.brimera.imagepickerkmp.domain.config

import androidx.compose.runtime.Composable
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.getStringResource

/**
 * The camera permission dialogs' texts and the confirmation step. customConfirmationView gets the
 * photo, a confirm callback and a dismiss callback.
 */
data class PermissionAndConfirmationConfig(
    val showConfirmation: Boolean = false,
    val customConfirmationView: (@Composable (PhotoResult, (PhotoResult) -> Unit, () -> Unit) -> Unit)? = null,
    val customDeniedDialog: (@Composable (onRetry: () -> Unit) -> Unit)? = null,
    val customSettingsDialog: (@Composable (onOpenSettings: () -> Unit) -> Unit)? = null,
    val titleDialogDenied: String = getStringResource(StringResource.CAMERA_PERMISSION_REQUIRED),
    val descriptionDialogDenied: String = getStringResource(StringResource.CAMERA_PERMISSION_DESCRIPTION),
    val btnDialogDenied: String = getStringResource(StringResource.GRANT_PERMISSION),
    val titleDialogConfig: String = getStringResource(StringResource.CAMERA_PERMISSION_DENIED),
    val descriptionDialogConfig: String = getStringResource(StringResource.CAMERA_PERMISSION_DENIED_DESCRIPTION),
    val btnDialogConfig: String = getStringResource(StringResource.OPEN_SETTINGS)
)

/** What RequestCameraPermission shows. */
data class CameraPermissionDialogConfig(
    val titleDialogDenied: String,
    val descriptionDialogDenied: String,
    val btnDialogDenied: String,
    val titleDialogConfig: String,
    val descriptionDialogConfig: String,
    val btnDialogConfig: String,
    val customDeniedDialog: (@Composable (onRetry: () -> Unit) -> Unit)? = null,
    val customSettingsDialog: (@Composable (onOpenSettings: () -> Unit) -> Unit)? = null
)
