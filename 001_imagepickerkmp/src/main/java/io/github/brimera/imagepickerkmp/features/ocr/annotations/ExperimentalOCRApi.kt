package io.github.brimera.imagepickerkmp.features.ocr.annotations

/**
 * Anotación para marcar APIs relacionadas con OCR como experimentales.
 * 
 * Esta anotación indica que el desarrollador debe tener en cuenta que las funcionalidades OCR
 * requieren la configuración de claves de API externas y dependerán del uso de servicios del proveedor.
 *  
 * Las características marcadas con esta anotación pueden estar sujetas a límites de tasa y costos
 * adicionales del servicio del proveedor externo.
 */
@RequiresOptIn(
    message = "This OCR API is experimental and requires external API keys. " +
             "Please ensure you have configured a valid API key for your chosen provider. " +
             "Usage may be subject to rate limits and costs from the external service provider.",
    level = RequiresOptIn.Level.ERROR
)
/**
 * With level ERROR, using any of these targets without opting in stops compilation instead of only
 * warning.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.CONSTRUCTOR
)
/**
 * BINARY retention keeps the marker in compiled output, so the opt-in is still required from other
 * modules, though reflection cannot see it.
 */
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalOCRApi
