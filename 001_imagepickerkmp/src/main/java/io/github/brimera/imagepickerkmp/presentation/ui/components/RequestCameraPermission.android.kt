/*
 * Requests the Android camera permission from a composable and handles denial in two stages. On
 * first composition a LaunchedEffect checks the current grant and either reports success through
 * onResult or launches the system request. Each denial returned by the launcher increments a
 * remembered counter. The first denial shows a rationale dialog whose confirm re-launches the
 * request, and later denials switch to a settings dialog that opens the app settings and then
 * invokes onPermissionPermanentlyDenied. Either dialog can be replaced by a composable from the
 * config, which receives the same action lambda.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import io.github.brimera.imagepickerkmp.domain.config.CameraPermissionDialogConfig
import io.github.brimera.imagepickerkmp.domain.utils.openAppSettings

/**
 * Displays permission request and dialogs for Android, and calls the given handler when permanently denied.
 * After the first denial a rationale dialog is shown; once permDeniedCount >= 2, a dialog pointing to the
 * app settings is shown instead, and onPermissionPermanentlyDenied is called when it is confirmed.
 *
 * @param dialogConfig Configuración para los dialogs de permisos
 * @param onPermissionPermanentlyDenied Callback invoked when the user confirms the settings dialog.
 * @param onResult Callback que indica si el permiso fue concedido.
 * @param customPermissionHandler Not used by this implementation.
 */
@Composable
internal fun RequestCameraPermission(
    dialogConfig: CameraPermissionDialogConfig,
    onPermissionPermanentlyDenied: () -> Unit,
    onResult: (Boolean) -> Unit,
    customPermissionHandler: (() -> Unit)?
) {

    // The context is captured for the permission check and later for opening the app settings.
    val context = LocalContext.current
    var showRationale by remember { mutableStateOf(false) }
    var permDeniedPermanently by remember { mutableStateOf(false) }
    // Counts denials returned by the launcher; remember keeps it across recompositions, but it
    // resets if this composable leaves the composition.
    var permDeniedCount by remember { mutableIntStateOf(0) }
    // Set once the settings action has run, so the settings dialog stays hidden even though
    // permDeniedPermanently remains true.
    var hasCalledPermanentlyDenied by remember { mutableStateOf(false) }

    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                onResult(true)
            } else {
                // For example, the first denial makes the count 1, so the else branch shows the
                // rationale; after the relaunch, a second denial makes it 2 and the settings
                // dialog takes over.
                permDeniedCount++
                if (permDeniedCount >= 2) {
                    permDeniedPermanently = true
                    // Clearing the rationale flag keeps both dialogs from being composed at the
                    // same time.
                    showRationale = false
                } else {
                    showRationale = true
                    permDeniedPermanently = false
                }
            }
        }
    )
    
    // Keyed on Unit, the check runs once when the composable enters the composition and does not
    // repeat on recomposition.
    LaunchedEffect(Unit) {
        val status = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        )
        // When the permission is already granted, the system prompt is skipped entirely.
        when (status) {
            PackageManager.PERMISSION_GRANTED -> onResult(true)
            PackageManager.PERMISSION_DENIED -> permLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    if (showRationale) {
        val customDialog = dialogConfig.customDeniedDialog
        if (customDialog != null) {
            // Keyed on the launcher, so the same lambda instance is reused across recompositions.
            val onDismiss = remember(permLauncher) {
                {
                    // Hiding the rationale before relaunching removes the dialog while the system
                    // prompt is up; the launcher callback then decides which dialog follows
                    // another denial.
                    showRationale = false
                    permLauncher.launch(Manifest.permission.CAMERA)
                }
            }
            customDialog(onDismiss)
        } else {
            CustomPermissionDialog(
                title = dialogConfig.titleDialogDenied,
                message = dialogConfig.descriptionDialogDenied,
                confirmText = dialogConfig.btnDialogDenied,
                onConfirm = remember(permLauncher) {
                    {
                        showRationale = false
                        permLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            )
        }
    }
    
    if (permDeniedPermanently && !hasCalledPermanentlyDenied) {
        val customSettingsDialog = dialogConfig.customSettingsDialog
        if (customSettingsDialog != null) {
            val onOpenSettings = remember(context, onPermissionPermanentlyDenied) {
                {
                    openAppSettings(context)
                    // The flag is set before the callback, so the next recomposition drops the
                    // settings dialog.
                    hasCalledPermanentlyDenied = true
                    onPermissionPermanentlyDenied()
                }
            }
            customSettingsDialog(onOpenSettings)
        } else {
            CustomPermissionDialog(
                title = dialogConfig.titleDialogConfig,
                message = dialogConfig.descriptionDialogConfig,
                confirmText = dialogConfig.btnDialogConfig,
                onConfirm = remember(context, onPermissionPermanentlyDenied) {
                    {
                        openAppSettings(context)
                        hasCalledPermanentlyDenied = true
                        onPermissionPermanentlyDenied()
                    }
                }
            )
        }
    }
}
