/*
 * Renders the review step after a capture. The photo's file is decoded once per uri into a bitmap,
 * and the layout is chosen from the current orientation. The retry and accept buttons hand control
 * back through onRetry and onConfirm. The badge and the button contents come from separate parts
 * invoked inside each slot. Nothing here changes the photo: onConfirm receives the same
 * PhotoResult that was passed in.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import android.content.res.Configuration
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import io.github.brimera.imagepickerkmp.domain.config.UiConfig
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import java.io.File
import java.net.URI

/**
 * These are the fills for the accept and retry buttons, passed through ButtonDefaults.buttonColors
 * below. The content on both buttons is drawn in white.
 */
private val AcceptColor = Color(0xFF2E7D32)
private val RetryColor = Color(0xFF455A64)

// The button parts are invoked from the content lambda rather than passed as it: a class that
// implements a composable extension function type only gets the direct invoke(scope) call.

/**
 * Shows a captured photo with its quality badge and the accept and retry buttons, in a column in
 * portrait and beside the photo in landscape.
 */
@Composable
internal fun ImageConfirmationView(
    photoResult: PhotoResult,
    isHD: Boolean,
    uiConfig: UiConfig,
    onConfirm: (PhotoResult) -> Unit,
    onRetry: () -> Unit
) {
    // The remember is keyed on the uri, so a new capture is decoded again while recompositions
    // reuse the bitmap. The uri must be a file: URI, since File(URI) accepts no other scheme. A
    // file that cannot be decoded gives null.
    val bitmap = remember(photoResult.uri) {
        BitmapFactory.decodeFile(File(URI(photoResult.uri)).absolutePath)?.asImageBitmap()
    }
    // Read from LocalConfiguration, so each composition picks the layout for the orientation in
    // effect at that moment.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val acceptColors = ButtonDefaults.buttonColors(backgroundColor = AcceptColor)
    val retryColors = ButtonDefaults.buttonColors(backgroundColor = RetryColor)
    // A composable lambda that takes a modifier, so both layouts share one photo box with their
    // own sizing. It gets full height beside the buttons in landscape, and full width between the
    // badge and the buttons in portrait.
    val photo = @Composable { modifier: Modifier ->
        Box(modifier, contentAlignment = Alignment.Center) {
            // With a null bitmap the box stays empty over the black background. fileName serves as
            // the image's content description.
            bitmap?.let { Image(it, photoResult.fileName, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
    }
    if (landscape) {
        Row(Modifier.fillMaxSize().background(Color.Black)) {
            photo(Modifier.weight(1f).fillMaxHeight())
            Column(
                Modifier.fillMaxHeight().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The badge part is invoked with no scope, unlike the button parts below, which
                // take the Button's RowScope through this.
                LandscapeQualityIcon(isHD, Color.White)()
                Button(onClick = onRetry, colors = retryColors) { LandscapeRetryButton(uiConfig, Color.White)(this) }
                Button(onClick = { onConfirm(photoResult) }, colors = acceptColors) { LandscapeAcceptButton(Color.White)(this) }
            }
        }
    } else {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.CenterEnd) {
                ImageConfirmationQualityIcon(isHD, Color.White)()
            }
            photo(Modifier.weight(1f).fillMaxWidth())
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Retry comes first in the row, so with SpaceEvenly it sits left of accept.
                Button(onClick = onRetry, colors = retryColors) { ImageConfirmationRetryButton(uiConfig, Color.White)(this) }
                Button(onClick = { onConfirm(photoResult) }, colors = acceptColors) { ImageConfirmationAcceptButton(Color.White)(this) }
            }
        }
    }
}
