/*
 * Checks camera permission once, when the composable enters composition. If it is already granted,
 * onPermissionResult(true) runs straight away; otherwise the system dialog is launched. The
 * launcher callback counts each denial. Without a customHandler, any denial shows a bottom sheet,
 * and from the second denial on the sheet sends the user to the app settings. Only a grant calls
 * onPermissionResult.
 */
package io.github.brimera.imagepickerkmp.scanner.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import io.github.brimera.imagepickerkmp.domain.utils.openAppSettings
import io.github.brimera.imagepickerkmp.scanner.I18nKonfig
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerPermissionsConfig

/**
 * Asks for the camera. Granted: onPermissionResult(true). Denied: customHandler when given, else a
 * bottom sheet that asks again or, after a second denial, opens the app settings; its cancel
 * button calls onPermissionDenied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RequestScannerCameraPermission(
    permissions: ScannerPermissionsConfig,
    onPermissionDenied: () -> Unit,
    onPermissionResult: (Boolean) -> Unit,
    customHandler: (() -> Unit)?
) {
    val context = LocalContext.current
    // Remembered across recompositions. It goes back to 0 on a grant, which also hides the sheet.
    var deniedCount by remember { mutableIntStateOf(0) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            deniedCount = 0
            onPermissionResult(true)
        } else {
            deniedCount++
            customHandler?.invoke()
        }
    }
    // The Unit key makes this run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onPermissionResult(true)
        } else {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }
    // Nothing is drawn before any denial, or when customHandler handles denials itself.
    if (deniedCount == 0 || customHandler != null) return
    // First denial: deniedCount is 1, so the button asks again. Second denial: deniedCount is 2,
    // so the button opens the app settings, where the user can grant the permission by hand.
    val deniedForGood = deniedCount >= 2
    // Dismissing the sheet counts as giving up, just like the cancel button.
    ModalBottomSheet(
        onDismissRequest = onPermissionDenied,
        dragHandle = ComposableSingletonsScannerPermissionSheetKt.dragHandle
    ) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(permissions.title ?: I18nKonfig.General.camera_permission_required, style = MaterialTheme.typography.titleLarge)
            Text(
                permissions.description ?: if (deniedForGood) {
                    I18nKonfig.General.camera_permission_scanner_description
                } else {
                    I18nKonfig.General.camera_permission_denied_scanner_description
                }
            )
            Button(
                onClick = {
                    if (deniedForGood) openAppSettings(context) else launcher.launch(Manifest.permission.CAMERA)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (deniedForGood) I18nKonfig.General.gallery_btn_settings else I18nKonfig.General.grant_permission)
            }
            TextButton(onClick = onPermissionDenied, modifier = Modifier.fillMaxWidth()) {
                Text(I18nKonfig.Common.cancel_option)
            }
        }
    }
}
