/*
 * Runs the capture flow as a small state machine inside one composable. Until permission is
 * granted, only RequestCameraPermission is composed. After that, the when picks one screen from
 * the remembered state, checking crop first, then confirmation, then the live preview. A shot goes
 * from CameraPreview to capturedPhoto when confirmation is on, then through accept to photoToCrop
 * when crop is on, and finally to onPhotoCaptured. Clearing a state variable returns to an earlier
 * screen. The gallery launcher is composed over the preview while showGallery is true.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.screens

import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.github.brimera.imagepickerkmp.data.camera.CameraXManager
import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.CameraPermissionDialogConfig
import io.github.brimera.imagepickerkmp.domain.config.CapturePhotoPreference
import io.github.brimera.imagepickerkmp.domain.models.GalleryPhotoResult
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.domain.utils.photoResultOf
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.stringResource
import io.github.brimera.imagepickerkmp.presentation.ui.components.GalleryPickerLauncher
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImageConfirmationView
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImageCropView
import io.github.brimera.imagepickerkmp.presentation.ui.components.RequestCameraPermission

/**
 * The camera screen: the permission request, then the preview with capture, close and gallery
 * buttons, then the confirmation and crop steps that cameraConfig asks for, and finally
 * onPhotoCaptured. Gallery picks go to onPhotosSelected when it is given, else the first one to
 * onPhotoCaptured.
 */
@Composable
fun CameraCaptureView(
    activity: ComponentActivity,
    onPhotoCaptured: (PhotoResult) -> Unit,
    onPhotosSelected: ((List<GalleryPhotoResult>) -> Unit)?,
    onError: (Exception) -> Unit,
    onDismiss: () -> Unit,
    cameraConfig: CameraCaptureConfig,
    enableCrop: Boolean
) {
    // Starts false, so the permission request is composed first. The preview appears only after
    // onResult reports true.
    var hasPermission by remember { mutableStateOf(false) }
    // Non-null while a shot waits for confirmation, which shows the confirmation screen.
    var capturedPhoto by remember { mutableStateOf<PhotoResult?>(null) }
    // Non-null while an accepted photo waits for cropping. It wins over capturedPhoto in the when
    // below.
    var photoToCrop by remember { mutableStateOf<PhotoResult?>(null) }
    // True while the gallery launcher is composed on top of the preview.
    var showGallery by remember { mutableStateOf(false) }
    val confirmationConfig = cameraConfig.permissionAndConfirmationConfig

    // A permanent denial closes the whole view through onDismiss. A refusal reported through
    // onResult only leaves hasPermission false.
    if (!hasPermission) {
        RequestCameraPermission(
            dialogConfig = CameraPermissionDialogConfig(
                titleDialogDenied = confirmationConfig.titleDialogDenied,
                descriptionDialogDenied = confirmationConfig.descriptionDialogDenied,
                btnDialogDenied = confirmationConfig.btnDialogDenied,
                titleDialogConfig = confirmationConfig.titleDialogConfig,
                descriptionDialogConfig = confirmationConfig.descriptionDialogConfig,
                btnDialogConfig = confirmationConfig.btnDialogConfig,
                customDeniedDialog = confirmationConfig.customDeniedDialog,
                customSettingsDialog = confirmationConfig.customSettingsDialog
            ),
            onPermissionPermanentlyDenied = onDismiss,
            onResult = { granted -> hasPermission = granted },
            customPermissionHandler = null
        )
        // Nothing below is composed without permission, so no camera preview is created.
        return
    }

    // Shared by both confirmation screens and the path without confirmation. It clears
    // capturedPhoto first so the confirmation screen goes away, then either queues the photo for
    // cropping or finishes with it.
    val accept = { photo: PhotoResult ->
        capturedPhoto = null
        if (enableCrop) photoToCrop = photo else onPhotoCaptured(photo)
    }
    // Copied to locals because delegated state properties cannot be smart cast to non-null inside
    // the when.
    val cropping = photoToCrop
    val captured = capturedPhoto
    when {
        // Confirming finishes with the cropped photo. Cancel clears photoToCrop and returns to the
        // preview, not to the confirmation screen, because accept has already cleared
        // capturedPhoto.
        cropping != null -> ImageCropView(
            photoResult = cropping,
            config = cameraConfig.cropConfig,
            onConfirmCrop = { cropped ->
                photoToCrop = null
                onPhotoCaptured(cropped)
            },
            onCancelCrop = { photoToCrop = null }
        )
        captured != null -> {
            val customView = confirmationConfig.customConfirmationView
            if (customView != null) {
                // The custom view gets the photo, accept as its confirm action, and a retry lambda
                // that clears capturedPhoto and so returns to the preview.
                customView(captured, accept) { capturedPhoto = null }
            } else {
                // The badge shows HD only for the HIGH_QUALITY preference.
                ImageConfirmationView(
                    photoResult = captured,
                    isHD = cameraConfig.preference == CapturePhotoPreference.HIGH_QUALITY,
                    uiConfig = cameraConfig.uiConfig,
                    onConfirm = accept,
                    onRetry = { capturedPhoto = null }
                )
            }
        }
        else -> {
            // The preview stays bound while the system picker is open, so the camera is not
            // restarted for a pick.
            Box(Modifier.fillMaxSize()) {
                // With confirmation off, a shot goes straight to accept and skips the confirmation
                // screen.
                CameraPreview(
                    activity = activity,
                    cameraConfig = cameraConfig,
                    onCaptured = { photo -> if (confirmationConfig.showConfirmation) capturedPhoto = photo else accept(photo) },
                    onGallery = { showGallery = true },
                    onError = onError,
                    onDismiss = onDismiss
                )
                if (showGallery) {
                    val galleryConfig = cameraConfig.galleryConfig
                    // Every outcome clears showGallery, so the launcher leaves composition.
                    // Without onPhotosSelected only the first pick is passed on, and an empty list
                    // passes nothing. A null maxImages gives a limit of 30. These picks go out
                    // directly, without the confirmation or crop screen of this view.
                    GalleryPickerLauncher(
                        onPhotosSelected = { picks ->
                            showGallery = false
                            if (onPhotosSelected != null) onPhotosSelected(picks) else picks.firstOrNull()?.let(onPhotoCaptured)
                        },
                        onError = { e ->
                            showGallery = false
                            onError(e)
                        },
                        onDismiss = { showGallery = false },
                        allowMultiple = galleryConfig.allowMultiple,
                        mimeTypes = galleryConfig.allowedMimeTypes,
                        selectionLimit = (galleryConfig.maxImages ?: 30).toLong(),
                        cameraCaptureConfig = cameraConfig,
                        enableCrop = enableCrop,
                        fileFilterDescription = null,
                        includeExif = cameraConfig.includeExif
                    )
                }
            }
        }
    }
}

@Composable
private fun CameraPreview(
    activity: ComponentActivity,
    cameraConfig: CameraCaptureConfig,
    onCaptured: (PhotoResult) -> Unit,
    onGallery: () -> Unit,
    onError: (Exception) -> Unit,
    onDismiss: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // One manager per activity and lifecycle owner, kept across recompositions.
    val cameraManager = remember(activity, lifecycleOwner) { CameraXManager(activity, lifecycleOwner) }
    // Returns CameraCaptureDisposable as the dispose handle for this manager. It runs when the
    // preview leaves composition or the manager is replaced.
    DisposableEffect(cameraManager) { CameraCaptureDisposable(cameraManager) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once per view creation. The camera therefore starts once, with the
        // preference and onError current at that time, and later changes to cameraConfig do not
        // restart it.
        AndroidView(
            factory = { context ->
                PreviewView(context).also { cameraManager.startCamera(it, cameraConfig.preference, onError) }
            },
            modifier = Modifier.fillMaxSize()
        )
        // The close button calls onDismiss directly from the top left corner of the preview.
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
            Icon(Icons.Default.Close, contentDescription = stringResource(StringResource.CLOSE_BUTTON), tint = Color.White)
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onGallery) {
                Icon(
                    cameraConfig.uiConfig.galleryIcon ?: Icons.Default.PhotoLibrary,
                    contentDescription = stringResource(StringResource.SELECT_FROM_GALLERY),
                    tint = Color.White
                )
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Each tap starts one capture. The saved file becomes a JPEG PhotoResult, with
                // EXIF as cameraConfig says, and goes to onCaptured; a failure goes to onError.
                IconButton(
                    onClick = {
                        cameraManager.takePicture(
                            onImageSaved = { file ->
                                onCaptured(photoResultOf(activity, file, "image/jpeg", cameraConfig.includeExif))
                            },
                            onError = onError
                        )
                    },
                    modifier = Modifier.size(72.dp).background(Color.White, CircleShape).border(4.dp, Color.Gray, CircleShape)
                ) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = stringResource(StringResource.TAKE_PHOTO), tint = Color.Black)
                }
            }
        }
    }
}
