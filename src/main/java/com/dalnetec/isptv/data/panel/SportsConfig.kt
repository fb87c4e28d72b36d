package com.dalnetec.isptv.data.panel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The panel's sports document; a config with no leagues counts as none. */
@Serializable
data class SportsConfig(val leagues: List<JsonObject> = emptyList())
