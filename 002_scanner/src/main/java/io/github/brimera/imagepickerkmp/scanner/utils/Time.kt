package io.github.brimera.imagepickerkmp.scanner.utils

/** Milliseconds since the epoch, the scan's timestamp. */
fun getCurrentTimeMillis(): Long = System.currentTimeMillis()
