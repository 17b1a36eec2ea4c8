package io.github.brimera.imagepickerkmp.domain.utils

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

/**
 * Applica il rapporto di aspetto al rettangolo di selezione del ritaglio.
 *
 * Il rapporto viene applicato mantenendo la dimensione MASSIMA compatibile con il viewport
 * disponibile ([canvasSize]), così l'area di ritaglio è sempre la più ampia possibile
 * per quel rapporto: la dimensione cambia in base al rapporto scelto.
 *
 * Logica:
 * - Determina l'ancora (altezza attuale per rapporti >= 1:1, larghezza attuale per rapporti < 1:1)
 * - Calcola la dimensione ideale per quel rapporto
 * - Limita la dimensione ideale alla dimensione disponibile nella canvas
 * - Deriva l'altro lato per preservare esattamente il rapporto richiesto
 * - Posiziona il rettangolo al centro del frame precedente, poi lo clampa nei limiti della canvas
 *
 * Un rapporto non riconosciuto viene trattato come 1:1.
 */
fun applyCropAspectRatio(
    currentCropRect: Rect,
    aspectRatio: String,
    canvasSize: Size
): Rect {
    // Free keeps the rect as is, with no canvas clamping.
    if (aspectRatio == "Free") return currentCropRect

    val ratio = when (aspectRatio) {
        "1:1" -> 1f
        "4:3" -> 4f / 3f
        "16:9" -> 16f / 9f
        "9:16" -> 9f / 16f
        else -> 1f
    }

    val centerX = currentCropRect.center.x
    val centerY = currentCropRect.center.y

    val currentWidth = currentCropRect.right - currentCropRect.left
    val currentHeight = currentCropRect.bottom - currentCropRect.top

    // Dimensione ideale basata sull'ancora per questo rapporto
    val (idealWidth, idealHeight) = if (ratio >= 1f) {
        Pair(currentHeight * ratio, currentHeight)
    } else {
        Pair(currentWidth, currentWidth / ratio)
    }

    // Margine per evitare che il rettangolo coincida con il bordo della canvas
    val edgeMargin = 40f
    // The 40 margin is split as 20 per side by halfMargin below.
    val availableWidth = canvasSize.width - edgeMargin
    val availableHeight = canvasSize.height - edgeMargin

    val newWidth: Float
    val newHeight: Float

    // Clamping one side can push the derived side past its limit, so the fallback pins that side
    // instead. For example, a 1000x600 canvas at 16:9 with height 800 gives width 960 and height
    // 540.
    if (ratio < 1f) {
        // Aspetto verticale (es. 9:16): prima limita l'altezza, poi deriva la larghezza
        val coercedHeight = idealHeight.coerceAtMost(availableHeight)
        val derivedWidth = coercedHeight * ratio
        if (derivedWidth <= availableWidth) {
            newWidth = derivedWidth
            newHeight = coercedHeight
        } else {
            newWidth = availableWidth
            newHeight = newWidth / ratio
        }
    } else {
        // Aspetto orizzontale (es. 4:3, 16:9, 1:1): prima limita la larghezza, poi deriva l'altezza
        val coercedWidth = idealWidth.coerceAtMost(availableWidth)
        val derivedHeight = coercedWidth / ratio
        if (derivedHeight <= availableHeight) {
            newWidth = coercedWidth
            newHeight = derivedHeight
        } else {
            newHeight = availableHeight
            newWidth = newHeight * ratio
        }
    }

    // Posiziona al centro precedente, poi clampa nei bordi della canvas
    val halfMargin = edgeMargin / 2f
    // Because newWidth never exceeds canvas width minus 40, the upper bound is always at least
    // halfMargin, so the rect ends up at least 20 from each edge.
    val left = (centerX - newWidth / 2f).coerceAtLeast(halfMargin)
        .coerceAtMost(canvasSize.width - newWidth - halfMargin)
    val top = (centerY - newHeight / 2f).coerceAtLeast(halfMargin)
        .coerceAtMost(canvasSize.height - newHeight - halfMargin)

    return Rect(
        left = left,
        top = top,
        right = left + newWidth,
        bottom = top + newHeight
    )
}
