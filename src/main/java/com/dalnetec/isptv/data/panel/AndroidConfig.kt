package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable

/** The panel's Android document (`android_api.php?action=app_config`). */
@Serializable
data class AndroidConfig(
    val appName: String = "",
    val icon: String = "",
)
