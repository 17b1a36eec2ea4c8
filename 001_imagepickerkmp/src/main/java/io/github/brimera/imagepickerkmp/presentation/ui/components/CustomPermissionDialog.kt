/*
 * Shows a modal alert with a title, a message and one confirm button that calls onConfirm.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/** The camera permission's rationale or settings dialog, with one button. */
@Composable
fun CustomPermissionDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit
) {
    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog up. It
    // goes away only when the caller stops composing it, typically in onConfirm.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } }
    )
}
