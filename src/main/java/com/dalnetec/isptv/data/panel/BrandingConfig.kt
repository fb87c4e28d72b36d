package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

/**
 * The panel's branding document (`api.php`), as decoded after [PanelBrandingAdapter.decodeDetails]
 * accepts it. Also the form cached on disk, so every field that decodeDetails requires is kept.
 */
@Serializable
data class BrandingConfig(
    val moviesEnabled: Boolean = false,
    val seriesEnabled: Boolean = false,
    val sportsEnabled: Boolean = false,
    val logoutEnabled: Boolean = false,
    val demoEnabled: Boolean = false,
    val loginMode: String = "",
    val servidores: List<Server> = emptyList(),
    val logo: String = "",
    val logoLogin: String = "",
    val logoMenu: String = "",
    val homeLogoH: Int = 0,
    val sidebarBgColor: String = "",
    val sidebarBgOpacity: Int = 100,
    val sidebarTextColor: String = "",
    val sidebarFocusColor: String = "",
    val sidebarFocusTextColor: String = "",
    val contentTextColor: String = "",
    val tvHeaderColor: String = "",
    val tvTextColor: String = "",
    val tvFocusTextColor: String = "",
    val loginCustomMode: String = "",
    val loginCustom: LoginCustom = LoginCustom(),
    val androidTvAppearance: AppAppearance? = null,
)

/** Login screen colours, used only when [BrandingConfig.loginCustomMode] is "custom". */
@Serializable
data class LoginCustom(
    val btnColor: String = "",
    val btnTextColor: String = "",
    val bgColor: String = "",
    val inputBgColor: String = "",
    val bgOpacity: Int = 82,
)

/** One entry of the panel's server list. */
@Serializable
data class Server(val hdPosterUrl: String = "")
