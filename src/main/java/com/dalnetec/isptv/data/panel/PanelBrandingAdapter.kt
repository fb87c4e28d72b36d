/*
 * Checks raw panel JSON for the fields that the branding and Android configurations depend on. It
 * rejects bad input with PanelContractException before any serializer runs. From the decoded
 * branding, it builds an AppAppearance. A panel-supplied androidTvAppearance is used as-is, and
 * otherwise the appearance is assembled from the legacy sidebar, TV and login fields. The same
 * appearance is then used to fill or override the Android app name and icon, and to decide when a
 * failed fetch may fall back to cached data.
 */
package com.dalnetec.isptv.data.panel

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import retrofit2.HttpException

/**
 * Validates a panel branding response at the network boundary and adapts the panel-owned Android TV appearance.
 */
internal object PanelBrandingAdapter {

    /**
     * Checks run in order and the first failure throws. Each flag must be a JSON boolean literal,
     * so "true" as a string or 1 as a number is rejected.
     */
    fun decodeDetails(document: JsonObject, json: Json): BrandingConfig {
        checkError(document)
        listOf("moviesEnabled", "seriesEnabled", "sportsEnabled", "logoutEnabled", "demoEnabled").forEach { key ->
            val entry = document[key] as? JsonPrimitive
            if (entry == null || entry.isString || entry.booleanOrNull == null) {
                reject("Configuración incompleta del panel")
            }
        }
        if ((document["loginMode"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull.isNullOrBlank()) {
            reject("Configuración de acceso no válida")
        }
        // An empty array passes. Each server needs an hdPosterUrl that is a JSON string, and an
        // empty string is accepted.
        val servers = document["servidores"] as? JsonArray ?: reject("Lista de servidores no válida")
        servers.forEach { raw ->
            val server = raw as? JsonObject ?: reject("Servidor no válido")
            val hdPosterUrl = server["hdPosterUrl"] as? JsonPrimitive
            if (hdPosterUrl == null || !hdPosterUrl.isString) {
                reject("Dirección de servidor no válida")
            }
        }
        // A missing or null appearance skips the check. Any other value must be an object whose
        // schemaVersion is the number 1, so a non-object value is rejected.
        val appearance = document["androidTvAppearance"]
        if (appearance != null && appearance != JsonNull) {
            val schemaVersion = (appearance as? JsonObject)?.get("schemaVersion") as? JsonPrimitive
            if (schemaVersion == null || schemaVersion.isString || schemaVersion.intOrNull != 1) {
                reject("Versión de diseño no compatible")
            }
        }
        // Fields not checked above can still fail here with the serializer's own exception rather
        // than PanelContractException.
        return json.decodeFromJsonElement(BrandingConfig.serializer(), document)
    }

    fun decodeAndroid(document: JsonObject, json: Json): AndroidConfig {
        checkError(document)
        // Only the presence of these keys is checked, so a null value still reaches the decoder.
        if (!document.containsKey("appName") || !document.containsKey("ota")) {
            reject("Configuración Android no válida")
        }
        return json.decodeFromJsonElement(AndroidConfig.serializer(), document)
    }

    /**
     * A panel contract wins outright once its version is confirmed. Otherwise the logo height is
     * half of homeLogoH, clamped to 40–160: 100 gives 50, 400 gives 160, 50 gives 40, and 0 or
     * less gives 80.
     */
    fun appearance(config: BrandingConfig, android: AndroidConfig? = null): AppAppearance {
        config.androidTvAppearance?.let { contract ->
            if (contract.schemaVersion != 1) reject("Versión de diseño no compatible")
            return contract
        }
        // Custom login colours apply only when the mode is exactly "custom".
        val login = config.loginCustom.takeIf { config.loginCustomMode == "custom" }
        val sourceLogo = config.logoLogin.ifBlank { config.logo }.ifBlank { config.logoMenu }
        return AppAppearance(
            appName = android?.appName?.takeUnless(String::isBlank) ?: AppAppearance().appName,
            logoTextUrl = sourceLogo,
            logoIconUrl = android?.icon?.takeUnless(String::isBlank) ?: sourceLogo,
            backgroundImageUrl = "",
            loginBackgroundImageUrl = "",
            logoHeightDp = if (config.homeLogoH > 0) (config.homeLogoH / 2).coerceIn(40, 160) else 80,
            colors = buildMap {
                put("panel", config.sidebarBgColor)
                put("muted", config.sidebarTextColor)
                put("text", config.contentTextColor)
                put("focus", config.sidebarFocusColor)
                put("focusText", config.sidebarFocusTextColor)
                put("accent", login?.btnColor ?: config.tvHeaderColor)
                put("buttonText", login?.btnTextColor ?: "#FFFFFF")
                put("guideTitle", config.tvHeaderColor)
                put("guideChannel", config.tvTextColor)
                put("guideChannelSelected", config.tvFocusTextColor)
                if (login != null) {
                    // Keeps the first seven characters, so "#11223344" becomes "#112233".
                    put("card", login.bgColor.take(7))
                    put("input", login.inputBgColor)
                }
            },
            opacity = mapOf("panel" to config.sidebarBgOpacity, "login" to (login?.bgOpacity ?: 82)),
        )
    }

    /**
     * The config is rewritten only when the panel supplied its own appearance.
     */
    fun effectiveConfig(config: BrandingConfig): BrandingConfig = config.androidTvAppearance
        ?.let { appearance(config) }
        ?.applyTo(config)
        ?: config

    fun androidConfig(
        config: BrandingConfig?,
        loaded: AndroidConfig?,
    ): AndroidConfig {
        val base = loaded ?: AndroidConfig()
        // A panel contract overrides the name and icon even when the loaded config already has
        // them. Otherwise only blank fields are filled, from AppAppearance defaults when config is
        // null.
        config?.androidTvAppearance?.let { contract ->
            return base.copy(appName = contract.appName, icon = contract.logoIconUrl)
        }
        val fallback = config?.let(::appearance) ?: AppAppearance()
        return base.copy(
            appName = base.appName.ifBlank { fallback.appName },
            icon = base.icon.ifBlank { fallback.logoIconUrl },
        )
    }

    /**
     * Network failures and 5xx responses permit the cache, while 4xx responses do not.
     */
    fun canUseOfflineCache(error: Exception): Boolean =
        error is IOException || (error is HttpException && error.code() in 500..599)

    private fun checkError(document: JsonObject) {
        val error = document["error"]
        // Only absence, null, boolean false or an empty string pass. The string "false" or the
        // number 0 is treated as an error.
        if (error != null && error != JsonNull &&
            error != JsonPrimitive(false) &&
            error != JsonPrimitive("")
        ) {
            reject("El panel rechazó la configuración")
        }
        val status = (document["status"] as? JsonPrimitive)?.contentOrNull?.lowercase()
        // Status is matched case-insensitively. Only the boolean false in success rejects; the
        // string "false" does not.
        if (status in setOf("error", "denied", "unauthorized", "forbidden", "disabled", "deactivated") ||
            document["success"] == JsonPrimitive(false)
        ) {
            reject("El panel rechazó la configuración")
        }
    }

    /**
     * Returning Nothing lets calls sit on the right of ?: as a typed fallback.
     */
    private fun reject(message: String): Nothing = throw PanelContractException(message)
}
