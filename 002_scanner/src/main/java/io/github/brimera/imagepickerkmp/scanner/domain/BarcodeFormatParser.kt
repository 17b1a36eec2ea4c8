package io.github.brimera.imagepickerkmp.scanner.domain

import io.github.brimera.imagepickerkmp.scanner.domain.model.BarcodeFormat

/** The format named by a decoder ("QR_CODE", "ean-13", "Code 128"); UNKNOWN for null or others. */
fun parseBarcodeFormat(typeName: String?): BarcodeFormat {
    val normalized = typeName?.trim()?.uppercase()?.replace('-', '_')?.replace(' ', '_') ?: return BarcodeFormat.UNKNOWN
    return BarcodeFormat.entries.firstOrNull { it.name == normalized } ?: BarcodeFormat.UNKNOWN
}
