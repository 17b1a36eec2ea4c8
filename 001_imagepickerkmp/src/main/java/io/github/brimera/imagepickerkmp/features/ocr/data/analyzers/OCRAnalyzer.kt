package io.github.brimera.imagepickerkmp.features.ocr.data.analyzers

import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.domain.models.OCRResult

/**
 * Interfaz para implementación interna de análisis OCR.
 *
 * Esta interfaz define el contrato interno para los diferentes analizadores OCR.
 */
internal interface OCRAnalyzer {
    /**
     * Analiza la imagen y extrae el texto.
     *
     * @param photoResult Resultado de la foto a analizar
     * @return Resultado del análisis OCR
     */
    suspend fun analyzeImage(photoResult: PhotoResult): OCRResult
}
