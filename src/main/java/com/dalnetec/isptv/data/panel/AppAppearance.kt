/*
 * Carries the panel's TV appearance contract and folds it back into a BrandingConfig. applyTo
 * copies the config and replaces its logo, home logo height, sidebar, content, guide and login
 * colours and opacities with entries looked up by fixed keys in colors and opacity. Screens that
 * still read the legacy fields therefore show the contract.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

/**
 * The Android TV appearance: either the panel's own `androidTvAppearance` contract (schemaVersion 1)
 * or one built by [PanelBrandingAdapter.appearance] from the legacy branding fields.
 */
@Serializable
data class AppAppearance(
    val schemaVersion: Int = 1,
    val appName: String = "ISP TV",
    val logoTextUrl: String = "",
    val logoIconUrl: String = "",
    val backgroundImageUrl: String = "",
    val loginBackgroundImageUrl: String = "",
    val logoHeightDp: Int = 80,
    val colors: Map<String, String> = emptyMap(),
    val opacity: Map<String, Int> = emptyMap(),
) {
    /** The config with this contract's values in the legacy fields that appearance() reads from;
     *  a colour, opacity or logo the contract lacks leaves the config's value. */
    fun applyTo(config: BrandingConfig): BrandingConfig {
        // A missing key keeps the legacy value, but a present key wins even when blank; only
        // logoTextUrl is checked with ifBlank.
        fun color(key: String, legacy: String) = colors[key] ?: legacy
        // The login colours sit in a nested LoginCustom, so it is copied on its own and put back
        // into the outer copy.
        val login = config.loginCustom
        // homeLogoH is always replaced by twice the dp value: logoHeightDp 60 gives 120, and a
        // contract with no height gets the default 80, which gives 160.
        return config.copy(
            logo = logoTextUrl.ifBlank { config.logo },
            homeLogoH = logoHeightDp * 2,
            sidebarBgColor = color("panel", config.sidebarBgColor),
            sidebarBgOpacity = opacity["panel"] ?: config.sidebarBgOpacity,
            sidebarTextColor = color("muted", config.sidebarTextColor),
            contentTextColor = color("text", config.contentTextColor),
            sidebarFocusColor = color("focus", config.sidebarFocusColor),
            sidebarFocusTextColor = color("focusText", config.sidebarFocusTextColor),
            tvHeaderColor = color("guideTitle", config.tvHeaderColor),
            tvTextColor = color("guideChannel", config.tvTextColor),
            tvFocusTextColor = color("guideChannelSelected", config.tvFocusTextColor),
            loginCustom = login.copy(
                btnColor = color("accent", login.btnColor),
                btnTextColor = color("buttonText", login.btnTextColor),
                bgColor = color("card", login.bgColor),
                inputBgColor = color("input", login.inputBgColor),
                bgOpacity = opacity["login"] ?: login.bgOpacity,
            ),
        )
    }
}
