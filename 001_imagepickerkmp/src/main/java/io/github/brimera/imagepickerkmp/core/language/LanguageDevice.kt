package io.github.brimera.imagepickerkmp.core.language

import java.util.Locale

/** The device's language code, such as "en" or "fr". */
val languageDevice: String
    get() = Locale.getDefault().language
