/*
 * Checks PanelBrandingAdapter directly, with no server. decodeDetails must reject wrongly typed or
 * blank required fields, an unsupported appearance schema, and error, status or success flags that
 * signal refusal. appearance must build the TV appearance from legacy branding fields.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PanelBrandingAdapterTest {
    /**
     * BrandingConfig has no error, status or success properties, so unknown keys must be ignored
     * for documents that carry those flags to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val valid = """"moviesEnabled":true,"seriesEnabled":true,"sportsEnabled":true,"logoutEnabled":true,
        "demoEnabled":false,"loginMode":"code","servidores":[{"hdPosterUrl":"http://p/"}]"""

    private fun decode(fields: String): BrandingConfig =
        PanelBrandingAdapter.decodeDetails(json.parseToJsonElement("{$fields}").jsonObject, json)

    @Test
    fun decodeDetailsRefusesBrokenOrRefusedDocuments() {
        // Each case breaks one rule: a string boolean, a blank loginMode, a numeric poster URL, a
        // string or unsupported schemaVersion, an error of 0, a refusing status, or success false.
        listOf(
            valid.replace(""""moviesEnabled":true""", """"moviesEnabled":"true""""),
            valid.replace(""""loginMode":"code"""", """"loginMode":" """"),
            valid.replace(""""hdPosterUrl":"http://p/"""", """"hdPosterUrl":7"""),
            """$valid,"androidTvAppearance":{"schemaVersion":"1"}""",
            """$valid,"androidTvAppearance":{"schemaVersion":2}""",
            """$valid,"error":0""",
            """$valid,"status":"Unauthorized"""",
            """$valid,"success":false""",
        ).forEach { document ->
            assertThrows(document, PanelContractException::class.java) { decode(document) }
        }
        // An error of false or empty, success true and a null appearance are all accepted.
        listOf("""$valid,"error":false,"success":true""", """$valid,"error":"","androidTvAppearance":null""")
            .forEach { assertEquals("code", decode(it).loginMode) }
    }

    @Test
    fun legacyAppearanceUsesLoginColoursOnlyInCustomModeAndClampsLogoHeight() {
        val login = LoginCustom(btnColor = "#00FF00", bgColor = "#11223380", bgOpacity = 40)
        val custom = PanelBrandingAdapter.appearance(
            BrandingConfig(loginCustomMode = "custom", loginCustom = login, tvHeaderColor = "#FF0000", homeLogoH = 400),
        )
        assertEquals("#00FF00", custom.colors["accent"])
        // The alpha of an eight-digit colour is dropped, so #11223380 becomes #112233.
        assertEquals("#112233", custom.colors["card"])
        assertEquals(40, custom.opacity["login"])
        // 400 halves to 200, which is capped at 160.
        assertEquals(160, custom.logoHeightDp)

        val preset = PanelBrandingAdapter.appearance(
            BrandingConfig(loginCustomMode = "preset", loginCustom = login, tvHeaderColor = "#FF0000"),
        )
        // Outside custom mode, accent comes from tvHeaderColor, card is absent, and login opacity
        // is 82 rather than login's 40.
        assertEquals("#FF0000", preset.colors["accent"])
        assertEquals(null, preset.colors["card"])
        assertEquals(82, preset.opacity["login"])
        assertEquals(80, preset.logoHeightDp)
        // 300 halves to 150, which is within the cap; an unset height of 0 gives 80 above.
        assertEquals(150, PanelBrandingAdapter.appearance(BrandingConfig(homeLogoH = 300)).logoHeightDp)
    }
}
