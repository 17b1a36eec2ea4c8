/*
 * Serves the scanner's UI strings from a built-in table that maps each key to its locale texts,
 * using one shared current locale. setLocale turns any language tag into a short code and stores
 * it. Every property in Common and General asks getTranslationsForCurrentFormat for the table,
 * then looks up its key under the current locale, then under "en", and finally returns "".
 * currentFormat picks the table: the YAML one, the JSON one (each falling back to the other when
 * empty), or a merge in which YAML replaces JSON per key. Nothing is cached, so a locale change
 * shows on the next property read.
 */
package io.github.brimera.imagepickerkmp.scanner

/**
 * I18n (Internationalization) object for scanner translations.
 * 
 * Configuration System:
 * Default: YAML and JSON translations are merged (YAML entries replace JSON ones on the same key).
 * With the "yaml" or "json" format, that format is used, falling back to the other one when it is empty.
 * 
 * Using translations:
 * I18nKonfig.General.camera_permission_required
 * I18nKonfig.Common.cancel_option
 */
object I18nKonfig {
    /**
     * Written only by setLocale, always after normalizeLocale, and read by every getter when the
     * getter runs. It starts at "en", so before any setLocale call the getters return English
     * text.
     */
    private var currentLocale: String = "en"
    /**
     * Read only by getTranslationsForCurrentFormat, where "yaml" and "json" each pick one map and
     * any other value takes the merge path. It is private and assigned nowhere else in this
     * object, so it stays "auto" and every lookup goes through mergeTranslationsWithPriority.
     */
    private var currentFormat: String = "auto" // "auto" (ambos con merge), "yaml", "json"
    
    /**
     * Translations stored directly from YAML
     */
    private val yamlTranslations: Map<String, Map<String, String>> = mapOf(
        "camera_permission_required" to mapOf(
            "fr" to "Autorisation de la caméra requise",
            "en" to "Camera permission required",
            "es" to "Permiso de cámara requerido",
            "zh" to "需要相机权限",
            "ko" to "카메라 권한 필요",
            "ja" to "カメラの権限が必要です",
            "hi" to "कैमरा अनुमति आवश्यक है",
            "th" to "ต้องขออนุญาตใช้งานกล้อง",
            "it" to "Autorizzazione fotocamera richiesta",
            "de" to "Kameraberechtigung erforderlich",
            "ru" to "Требуется разрешение на использование камеры",
            "uk" to "Потрібен дозвіл на камеру",
            "pl" to "Wymagane uprawnienia do korzystania z aparatu",
            "nl" to "Cameratoestemming vereist"
        ),
        "camera_permission_scanner_description" to mapOf(
            "fr" to "L'autorisation de la caméra est requise pour scanner les codes QR et les codes-barres. Veuillez l'accorder dans les paramètres.",
            "en" to "Camera permission is required to scan QR codes and barcodes. Please grant it in settings.",
            "es" to "Se requiere el permiso de la cámara para escanear códigos QR y de barras. Por favor, otórgalo en la configuración.",
            "zh" to "扫描二维码和条形码需要相机权限。请在设置中授予。",
            "ko" to "QR 코드와 바코드를 스캔하려면 카메라 권한이 필요합니다. 설정에서 권한을 허용해 주세요.",
            "ja" to "QRコードとバーコードをスキャンするにはカメラの権限が必要です。設定から許可してください。",
            "hi" to "QR कोड और बारकोड स्कैन करने के लिए कैमरा अनुमति आवश्यक है। कृपया सेटिंग्स में इसकी अनुमति दें।",
            "th" to "จำเป็นต้องได้รับอนุญาตใช้งานกล้องเพื่อสแกนคิวอาร์โค้ดและบาร์โค้ด โปรดอนุญาตในการตั้งค่า",
            "it" to "L'autorizzazione della fotocamera è richiesta per scansionare codici QR e codici a barre. Si prega di concederla nelle impostazioni.",
            "de" to "Die Kameraberechtigung ist erforderlich, um QR-Codes und Barcodes zu scannen. Bitte in den Einstellungen aktivieren.",
            "ru" to "Разрешение на использование камеры требуется для сканирования QR-кодов и штрихкодов. Пожалуйста, предоставьте его в настройках.",
            "uk" to "Дозвіл на використання камери потрібен для сканування QR-кодів та штрих-кодів. Будь ласка, надайте його в налаштуваннях.",
            "pl" to "Uprawnienia aparatu są wymagane do skanowania kodów QR i kodów kreskowych. Proszę je przyznać w ustawieniach",
            "nl" to "Cameratoestemming is nodig om QR-codes en barcodes te scannen. Activeer dit in Instellingen."
        ),
        "gallery_btn_settings" to mapOf(
            "fr" to "Ouvrir les paramètres",
            "en" to "Open settings",
            "es" to "Abrir configuración",
            "zh" to "打开设置",
            "ko" to "설정 열기",
            "ja" to "設定を開く",
            "hi" to "सेटिंग्स खोलें",
            "th" to "เปิดการตั้งค่า",
            "it" to "Apri impostazioni",
            "de" to "Einstellungen öffnen",
            "ru" to "Открыть настройки",
            "uk" to "Відкрити налаштування",
            "pl" to "Otwórz ustawienia",
            "nl" to "Naar Instellingen"
        ),
        "camera_permission_denied" to mapOf(
            "fr" to "Autorisation de la caméra refusée",
            "en" to "Camera permission denied",
            "es" to "Permiso de cámara denegado",
            "zh" to "相机权限被拒绝",
            "ko" to "카메라 권한 거부됨",
            "ja" to "カメラの権限が拒否されました",
            "hi" to "कैमरा अनुमति अस्वीकार कर दी गई",
            "th" to "ปฏิเสธการอนุญาตใช้งานกล้อง",
            "it" to "Autorizzazione fotocamera negata",
            "de" to "Kameraberechtigung verweigert",
            "ru" to "В разрешении на использование камеры отказано",
            "uk" to "У дозволі на камеру відмовлено",
            "pl" to "Odmowa udzielenia uprawnienia dla aparatu",
            "nl" to "Cameratoestemming geweigerd"
        ),
        "camera_permission_denied_scanner_description" to mapOf(
            "fr" to "L'autorisation de la caméra est requise pour scanner les codes QR et les codes-barres. Veuillez accorder les autorisations.",
            "en" to "Camera permission is required to scan QR codes and barcodes. Please grant the permissions.",
            "es" to "Se requiere el permiso de la cámara para escanear códigos QR y de barras. Por favor, otorga los permisos.",
            "zh" to "扫描二维码和条形码需要相机权限。请授予权限。",
            "ko" to "QR 코드와 바코드를 스캔하려면 카메라 권한이 필요합니다. 권한을 허용해 주세요.",
            "ja" to "QRコードとバーコードをスキャンするにはカメラの権限が必要です。権限を許可してください。",
            "hi" to "QR कोड और बारकोड स्कैन करने के लिए कैमरा अनुमति आवश्यक है। कृपया अनुमति दें।",
            "th" to "จำเป็นต้องได้รับอนุญาตใช้งานกล้องเพื่อสแกนคิวอาร์โค้ดและบาร์โค้ด โปรดให้สิทธิ์การเข้าถึง",
            "it" to "L'autorizzazione della fotocamera è richiesta per scansionare codici QR e codici a barre. Si prega di concedere i permessi.",
            "de" to "Die Kameraberechtigung ist erforderlich, um QR-Codes und Barcodes zu scannen. Bitte erteilen Sie die Berechtigungen.",
            "ru" to "Разрешение на использование камеры требуется для сканирования QR-кодов и штрихкодов. Пожалуйста, предоставьте разрешения.",
            "uk" to "Дозвіл на використання камери потрібен для сканування QR-кодів та штрих-кодів. Будь ласка, надайте дозвіл.",
            "pl" to "Uprawnienia aparatu są wymagane do skanowania kodów QR i kodów kreskowych. Proszę przyznać uprawnienia",
            "nl" to "Cameratoestemming is nodig om QR-codes en barcodes te scannen. Activeer dit in Instellingen."
        ),
        "grant_permission" to mapOf(
            "fr" to "Accorder l'autorisation",
            "en" to "Grant permission",
            "es" to "Otorgar permiso",
            "zh" to "授予权限",
            "ko" to "권한 허용",
            "ja" to "権限を許可",
            "hi" to "अनुमति दें",
            "th" to "ให้สิทธิ์การเข้าถึง",
            "it" to "Concedi permesso",
            "de" to "Berechtigung erteilen",
            "ru" to "Предоставить разрешение",
            "uk" to "Надати дозвіл",
            "pl" to "Udziel zgody",
            "nl" to "Toestemming geven"
        ),
        "cancel_option" to mapOf(
            "fr" to "Annuler",
            "en" to "Cancel",
            "es" to "Cancelar",
            "zh" to "取消",
            "ko" to "취소",
            "ja" to "キャンセル",
            "hi" to "रद्द करें",
            "th" to "ยกเลิก",
            "it" to "Annulla",
            "de" to "Abbrechen",
            "ru" to "Отмена",
            "uk" to "Скасувати",
            "pl" to "Anuluj",
            "nl" to "Annuleer"
        ),
        "scanner_too_far" to mapOf(
            "fr" to "Rapprochez le code de la caméra Distance trop éloignée",
            "en" to "Bring the code closer to the camera Distance too far",
            "es" to "Acerca el código a la cámara Distancia demasiado lejos",
            "zh" to "将代码靠近相机 距离太远",
            "ko" to "코드를 카메라에 더 가까이 가져오세요 거리가 너무 멉니다",
            "ja" to "コードをカメラに近づけてください 距離が遠すぎます",
            "hi" to "कोड को कैमरे के करीब लाएं दूरी बहुत दूर है",
            "th" to "นำรหัสเข้าใกล้กล้องมากขึ้น ระยะห่างไกลเกินไป",
            "it" to "Avvicina il codice alla fotocamera Distanza troppo elevata",
            "de" to "Bringen Sie den Code näher an die Kamera Entfernung zu groß",
            "ru" to "Приблизьте код к камере Слишком большое расстояние",
            "uk" to "Піднесіть код ближче до камери Занадто велика відстань",
            "pl" to "Przybliż kod do kamery, dystans za duży",
            "nl" to "Breng de code dichterbij de camera Afstand te groot"
        ),
        "scanner_too_close" to mapOf(
            "fr" to "Éloignez le code de la caméra Trop près",
            "en" to "Move the code away from the camera Too close",
            "es" to "Aleja el código de la cámara Demasiado cerca",
            "zh" to "将代码移离相机 太近了",
            "ko" to "코드를 카메라에서 멀리 이동하세요 너무 가깝습니다",
            "ja" to "コードをカメラから離してください 近すぎます",
            "hi" to "कोड को कैमरे से दूर ले जाएं बहुत करीब",
            "th" to "ย้ายรหัสออกจากกล้อง ใกล้เกินไป",
            "it" to "Allontana il codice dalla fotocamera Troppo vicino",
            "de" to "Bewegen Sie den Code von der Kamera weg Zu nah",
            "ru" to "Отодвиньте код от камеры Слишком близко",
            "uk" to "Відсуньте код від камери Занадто близько",
            "pl" to "Oddal kod od kamery, dystans za mały",
            "nl" to "Beweeg de code verder weg van de camera Te dichtbij"
        ),
        "scanner_optimal" to mapOf(
            "fr" to "Distance parfaite ! Gardez le code dans le cadre",
            "en" to "Perfect distance! Keep the code within the frame",
            "es" to "¡Distancia perfecta! Mantén el código dentro del marco",
            "zh" to "完美距离！将代码保持在画面内",
            "ko" to "완벽한 거리입니다!코드를 프레임 안에 유지하세요",
            "ja" to "完璧な距離です！コードをフレーム内に保ってください",
            "hi" to "सही दूरी! कोड को फ़्रेम के भीतर रखें",
            "th" to "ระยะห่างที่สมบูรณ์แบบ! รักษารหัสไว้ในกรอบ",
            "it" to "Distanza perfetta! Mantieni il codice all'interno dell'inquadratura",
            "de" to "Perfekte Entfernung! Halten Sie den Code im Rahmen",
            "ru" to "Идеальное расстояние! Держите код в кадре",
            "uk" to "Ідеальна відстань! Тримайте код у кадрі",
            "pl" to "Idealny dystans! Utrzymaj kod w ramce",
            "nl" to "Goede afstand! Houd de code binnen de kaders"
        ),
        "scanner_done" to mapOf(
            "fr" to "TERMINÉ",
            "en" to "DONE",
            "es" to "HECHO",
            "zh" to "完成",
            "ko" to "완료",
            "ja" to "完了",
            "hi" to "हो गया",
            "th" to "เสร็จสิ้น",
            "it" to "FATTO",
            "de" to "FERTIG",
            "ru" to "ГОТОВО",
            "uk" to "ГОТОВО",
            "pl" to "GOTOWE",
            "nl" to "KLAAR"
        ),
        "scanner_scanned" to mapOf(
            "fr" to "Scanné(s)",
            "en" to "Scanned",
            "es" to "Escaneados",
            "zh" to "已扫描",
            "ko" to "스캔됨",
            "ja" to "スキャン済み",
            "hi" to "स्कैन किया गया",
            "th" to "สแกนแล้ว",
            "it" to "Scansionati",
            "de" to "Gescannt",
            "ru" to "Отсканировано",
            "uk" to "Відскановано",
            "pl" to "Zeskanowane",
            "nl" to "Gescand"
        ),
        "scanner_distance_warning" to mapOf(
            "fr" to "Avertissement de distance",
            "en" to "Distance warning",
            "es" to "Advertencia de distancia",
            "zh" to "距离警告",
            "ko" to "거리 경고",
            "ja" to "距離警告",
            "hi" to "दूरी की चेतावनी",
            "th" to "คำเตือนระยะห่าง",
            "it" to "Avviso di distanza",
            "de" to "Abstandswarnung",
            "ru" to "Предупреждение о расстоянии",
            "uk" to "Попередження про відстань",
            "pl" to "Ostrzeżenie o odległości",
            "nl" to "Afstandswaarschuwing"
        ),
        "scanner_pause_tap_to_continue_text" to mapOf(
            "fr" to "Touchez pour continuer",
            "en" to "Tap to continue",
            "es" to "Presione para continuar",
            "zh" to "点击继续",
            "ko" to "계속하려면 탭하세요",
            "ja" to "タップして続ける",
            "hi" to "जारी रखने के लिए टैप करें",
            "th" to "แตะเพื่อดำเนินการต่อ",
            "it" to "Tocca per continuare",
            "de" to "Tippen, um fortzufahren",
            "ru" to "Нажмите, чтобы продолжить",
            "uk" to "Торкніться, щоб продовжити",
            "pl" to "Dotknij, aby kontynuować",
            "nl" to "Tik om door te gaan"
        )
    )
    
    /**
     * Translations stored from JSON
     */
    private val jsonTranslations: Map<String, Map<String, String>> = emptyMap()

    /**
     * Sets the current locale for translations.
     * 
     * @param locale Language code in any format:
     *   - ISO 639-1: "en", "fr", "es", "de"
     *   - 3-letter codes: "eng", "fra", "deu"
     *   - With region: "en-US", "es-ES", "fr_FR"
     * 
     * Examples: setLocale("en"), setLocale("eng"), setLocale("en-US")
     */
    public fun setLocale(locale: String) {
        // Stores the normalized form, so "en-US", "ENG" and "en" all become "en". Input that
        // normalizeLocale does not recognize is kept lowercased rather than rejected, and lookups
        // for it fall back to English. Strings a caller has already read are not updated; the
        // properties must be read again.
        currentLocale = normalizeLocale(locale)
    }

    /**
     * I18n translations for common strings
     * 
     * Example:
     * ```
     * I18nKonfig.Common.cancel_option
     * ```
     */
    public object Common {
        
        /**
         * The key literal appears twice and must match the table key exactly. A mismatch makes
         * both lookups miss and the getter returns "". Example: after setLocale("fr_CA"),
         * currentLocale is "fr" and this returns "Annuler".
         */
        public val cancel_option: String get() {
            // Fetched again on every read instead of being cached, so the format and locale in
            // effect at this moment decide the result.
            val translations = getTranslationsForCurrentFormat()
            // Three-step fallback: current locale, then "en", then "". Example: setLocale("pt")
            // keeps "pt", which this entry lacks, so the result is "Cancel".
            return translations["cancel_option"]?.get(currentLocale) ?: translations["cancel_option"]?.get("en") ?: ""
        }
    }

    /**
     * I18n translations for camera and general UI
     */
    public object General {
        
        /**
         * Each General property follows the same pattern as Common.cancel_option. Example:
         * setLocale("jpn") normalizes to "ja" and this returns the Japanese text.
         */
        public val camera_permission_required: String get() {
            val translations = getTranslationsForCurrentFormat()
            // The empty string is reached only when the key is absent from the chosen map, or
            // present but holding neither the current locale nor "en".
            return translations["camera_permission_required"]?.get(currentLocale) ?: translations["camera_permission_required"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("ar") keeps "ar", because normalizeLocale accepts it, but this entry
         * has no "ar" text, so the English sentence is returned.
         */
        public val camera_permission_scanner_description: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["camera_permission_scanner_description"]?.get(currentLocale) ?: translations["camera_permission_scanner_description"]?.get("en") ?: ""
        }
        
        /**
         * The lookup key is "gallery_btn_settings" even though it sits in General. Renaming either
         * the property's literal or the table key alone makes the getter return "".
         */
        public val gallery_btn_settings: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["gallery_btn_settings"]?.get(currentLocale) ?: translations["gallery_btn_settings"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("UKR") is lowercased to "ukr", mapped to "uk", and returns "Камері
         * відмовлено" style Ukrainian text from the "uk" entry.
         */
        public val camera_permission_denied: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["camera_permission_denied"]?.get(currentLocale) ?: translations["camera_permission_denied"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("dut") maps to "nl", so the Dutch entry for this key is returned.
         */
        public val camera_permission_denied_scanner_description: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["camera_permission_denied_scanner_description"]?.get(currentLocale) ?: translations["camera_permission_denied_scanner_description"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("zh-Hant-TW") is cut at the first "-" to "zh", so this returns
         * "授予权限".
         */
        public val grant_permission: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["grant_permission"]?.get(currentLocale) ?: translations["grant_permission"]?.get("en") ?: ""
        }
        
        // Scanner-specific strings
        public val scanner_too_far: String get() {
            // The text comes back exactly as stored. The getter does no formatting, splitting or
            // joining of the instruction and status parts inside each entry.
            val translations = getTranslationsForCurrentFormat()
            return translations["scanner_too_far"]?.get(currentLocale) ?: translations["scanner_too_far"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("de_DE") is cut at "_" to "de", so this returns "Bewegen Sie den Code
         * von der Kamera weg Zu nah".
         */
        public val scanner_too_close: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["scanner_too_close"]?.get(currentLocale) ?: translations["scanner_too_close"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("th") is already a listed two-letter code, so it is stored unchanged
         * and the Thai entry is returned.
         */
        public val scanner_optimal: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["scanner_optimal"]?.get(currentLocale) ?: translations["scanner_optimal"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("fre") maps to "fr" through the three-letter cases, so this returns
         * "TERMINÉ".
         */
        public val scanner_done: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["scanner_done"]?.get(currentLocale) ?: translations["scanner_done"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("pt-BR") becomes "pt", which has no entry here, so the English
         * "Scanned" is returned.
         */
        public val scanner_scanned: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["scanner_scanned"]?.get(currentLocale) ?: translations["scanner_scanned"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("ita") maps to "it", so this returns "Avviso di distanza".
         */
        public val scanner_distance_warning: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["scanner_distance_warning"]?.get(currentLocale) ?: translations["scanner_distance_warning"]?.get("en") ?: ""
        }
        
        /**
         * Example: setLocale("hin") maps to "hi", so the Hindi entry is returned.
         */
        public val scanner_pause_tap_to_continue_text: String get() {
            val translations = getTranslationsForCurrentFormat()
            return translations["scanner_pause_tap_to_continue_text"]?.get(currentLocale) ?: translations["scanner_pause_tap_to_continue_text"]?.get("en") ?: ""
        }
    }

    /**
        * Gets the translations map based on the current format.
        * Considers both YAML and JSON translations.
        * When both are merged, YAML values overwrite JSON values on the same key.
        */
    private fun getTranslationsForCurrentFormat(): Map<String, Map<String, String>> {
        // With "yaml" or "json", one map is returned whole and the other is used only when the
        // chosen one is empty. Entries are never combined in those modes. "auto" and every
        // unrecognized value produce the same merged result.
        return when (currentFormat) {
            "yaml" -> if (yamlTranslations.isNotEmpty()) yamlTranslations else jsonTranslations
            "json" -> if (jsonTranslations.isNotEmpty()) jsonTranslations else yamlTranslations
            "auto" -> mergeTranslationsWithPriority()
            else -> mergeTranslationsWithPriority()
        }
    }
    
    /**
     * Merges YAML and JSON translations, with YAML taking priority in conflicts.
     * This allows both formats to coexist.
     */
    private fun mergeTranslationsWithPriority(): Map<String, Map<String, String>> {
        // The both-non-empty case is checked first. When only one map has entries, that map itself
        // is returned without building a new one. As the two tables stand, jsonTranslations is
        // empty, so the YAML branch is taken.
        return when {
            yamlTranslations.isNotEmpty() && jsonTranslations.isNotEmpty() -> {
                // A fresh mutable map is built on each call in this case. JSON is copied in before
                // YAML so that YAML writes last and wins on shared keys.
                val merged = mutableMapOf<String, Map<String, String>>()
                // Start with JSON
                merged.putAll(jsonTranslations)
                // Add YAML, replacing JSON entries with the same key
                yamlTranslations.forEach { (key, locales) ->
                    merged[key] = locales
                }
                // Replacement happens per whole key, not per locale. If JSON held "cancel_option"
                // with a "pt" text and YAML had the same key without "pt", the merged entry would
                // lack "pt" and the getter would fall back to English.
                merged
            }
            // Reached only when JSON is empty, so the YAML table is returned as is.
            yamlTranslations.isNotEmpty() -> yamlTranslations
            jsonTranslations.isNotEmpty() -> jsonTranslations
            else -> emptyMap()
        }
    }
    
    /**
     * Normalizes a locale code to 2-letter ISO 639-1 format.
     * 
     * Supports:
     * - 3-letter codes: "eng" → "en", "fra" → "fr", "deu" → "de"
     * - ISO 639-1 (2-letter): "en" → "en", "fr" → "fr", "es" → "es"
     * - With region: "en-US" → "en", "fr_FR" → "fr"
     * 
     * Unknown codes are returned lowercased as they are.
     * 
     * @param locale Input locale code
     * @return Normalized code
     */
    private fun normalizeLocale(locale: String): String {
        // Lowercasing first lets "EN-us", "ENG" and "Fr_FR" match the lowercase cases below.
        val lowercased = locale.lowercase()
        
        // Handle locale codes with region (en-US → en, fr_FR → fr)
        val withoutRegion = when {
            // Returns early through recursion on the text before the first "-". The "-" check runs
            // before the "_" check, so "en_US-x" is first cut to "en_US", and the recursive call
            // then cuts at "_" to "en". Each call removes a separator, so the recursion ends.
            lowercased.contains("-") -> return normalizeLocale(lowercased.substringBefore("-"))
            // Only the text before the first underscore is kept, so "fr_FR" becomes "fr" and
            // "zh_Hant_TW" becomes "zh".
            lowercased.contains("_") -> return normalizeLocale(lowercased.substringBefore("_"))
            else -> lowercased
        }
        
        // Listed two-letter codes pass through. The three-letter cases map both spellings where
        // two exist, such as "fra" and "fre" to "fr". Anything else, such as "xx" or "english", is
        // returned unchanged. currentLocale can therefore hold a code that no entry has, and the
        // getters then fall back to "en".
        return when (withoutRegion) {
            // ISO 639-1 (2-letter) - already normalized
            "en", "fr", "es", "de", "it", "pt", "ru", "zh", "ja", "ko",
            "ar", "hi", "th", "nl", "pl", "tr", "uk", "cs", "ro", "bg",
            "hu", "sv", "no", "fi", "da", "he", "vi", "el", "hr", "sk",
            "sl", "lt", "lv", "et", "ht" -> withoutRegion
            
            // 3-letter codes - normalize to 2-letter
            "eng" -> "en"
            "fra", "fre" -> "fr"
            "spa", "esp" -> "es"
            "deu", "ger" -> "de"
            "ita" -> "it"
            "por" -> "pt"
            "rus" -> "ru"
            "zho", "chi" -> "zh"
            "jpn" -> "ja"
            "kor" -> "ko"
            "ara" -> "ar"
            "hin" -> "hi"
            "tha" -> "th"
            "nld", "dut" -> "nl"
            "pol" -> "pl"
            "tur" -> "tr"
            "ukr" -> "uk"
            "ces", "cze" -> "cs"
            "ron", "rum" -> "ro"
            "bul" -> "bg"
            "hun" -> "hu"
            "swe" -> "sv"
            "nor" -> "no"
            "fin" -> "fi"
            "dan" -> "da"
            "heb" -> "he"
            "vie" -> "vi"
            "ell", "gre" -> "el"
            "hrv" -> "hr"
            "slk", "slo" -> "sk"
            "slv" -> "sl"
            "lit" -> "lt"
            "lav" -> "lv"
            "est" -> "et"
            "hat" -> "ht"
            
            // Fallback: return as-is
            else -> withoutRegion
        }
    }
}
