/*
 * Checks a cloud OCR provider's settings before a request and builds a setup hint for the same
 * provider. validateProvider returns normally when the settings can be used and otherwise throws
 * MissingAPIKeyException. For Gemini it needs a non-blank apiKey, and for Custom a non-blank url.
 * getApiKeyInstructions switches over the same provider types to build the hint.
 */
package io.github.brimera.imagepickerkmp.features.ocr.utils

import io.github.brimera.imagepickerkmp.data.providers.CloudOCRProvider
import io.github.brimera.imagepickerkmp.domain.exceptions.CloudOCRException

/** The provider has no key (or a custom provider no url) to work with. */
class MissingAPIKeyException(message: String, cause: Throwable? = null) : CloudOCRException(message, cause) {
    companion object {
        /**
         * Gives the message used when the Gemini key is blank, with the provider's name in it.
         */
        fun emptyApiKey(providerName: String) =
            MissingAPIKeyException("The API key for $providerName is missing or empty.")
    }
}

/** Checks a provider's settings before any request. */
object APIKeyValidator {
    /**
     * isBlank also rejects a value of only spaces, such as "  ". For Custom only the url is
     * checked here.
     */
    fun validateProvider(provider: CloudOCRProvider) {
        when (provider) {
            is CloudOCRProvider.Gemini ->
                if (provider.apiKey.isBlank()) throw MissingAPIKeyException.emptyApiKey(provider.name)
            is CloudOCRProvider.Custom ->
                if (provider.url.isBlank()) throw MissingAPIKeyException("The URL of ${provider.name} is missing or empty.")
        }
    }

    /**
     * The Custom text includes the provider's name; the Gemini text is fixed.
     */
    fun getApiKeyInstructions(provider: CloudOCRProvider): String = when (provider) {
        is CloudOCRProvider.Gemini ->
            "Create a Gemini API key at https://aistudio.google.com/app/apikey and pass it as " +
                "ScanMode.Cloud(CloudOCRProvider.Gemini(apiKey = \"<your key>\"))."
        is CloudOCRProvider.Custom ->
            "Pass the endpoint of ${provider.name} as CloudOCRProvider.Custom(name, url = \"<endpoint>\", " +
                "apiKey = \"<key, if the service needs one>\"); the key is sent as a Bearer token."
    }
}
