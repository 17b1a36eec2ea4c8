/*
 * Keeps the picker's user-facing texts as fixed English strings on an enum. Both lookup functions
 * just return the entry's text: one for composables and one for code outside composition. No
 * Android string resources or locale are consulted.
 */
package io.github.brimera.imagepickerkmp.presentation.resources

import androidx.compose.runtime.Composable

/** The picker's texts, in English. */
enum class StringResource(val text: String) {
    INVALID_CONTEXT_ERROR("Invalid context. The picker must be used inside a ComponentActivity."),
    ACCEPT_BUTTON("Accept"),
    RETRY_BUTTON("Retry"),
    HD_QUALITY_DESCRIPTION("HD quality"),
    SD_QUALITY_DESCRIPTION("SD quality"),
    CAMERA_PERMISSION_REQUIRED("Camera permission required"),
    CAMERA_PERMISSION_DESCRIPTION("Camera permission is required to take photos. Please grant it."),
    GRANT_PERMISSION("Grant permission"),
    CAMERA_PERMISSION_DENIED("Camera permission denied"),
    /**
     * Opens like CAMERA_PERMISSION_DESCRIPTION, but points the user to settings instead of asking
     * for the grant in place.
     */
    CAMERA_PERMISSION_DENIED_DESCRIPTION("Camera permission is required to take photos. Please grant it in settings."),
    OPEN_SETTINGS("Open settings"),
    TAKE_PHOTO("Take photo"),
    CLOSE_BUTTON("Close"),
    SELECT_FROM_GALLERY("Select from gallery"),
    CONFIRM_CROP("Crop"),
    CANCEL_CROP("Cancel"),
    ROTATE_IMAGE("Rotate"),
    OCR_UPLOADING("Uploading image..."),
    OCR_PROCESSING("Extracting text..."),
    OCR_SUCCESS("Text extracted"),
    OCR_ERROR("Text extraction failed")
}

/** The text of [resource] for a composable. */
@Composable
fun stringResource(resource: StringResource): String = resource.text

/** The text of [resource] outside composition. */
fun getStringResource(resource: StringResource): String = resource.text
