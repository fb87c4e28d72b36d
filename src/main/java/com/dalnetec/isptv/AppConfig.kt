/*
 * Both values stay unset until init runs, and reading either earlier throws; PanelApi's default
 * key argument reads apiKey on every call.
 */
package com.dalnetec.isptv

import android.content.Context

/** Panel URL and API key, read from string resources once at app start. */
object AppConfig {
    lateinit var panelUrl: String
        private set

    lateinit var apiKey: String
        private set

    fun init(context: Context) {
        panelUrl = context.getString(R.string.panel_url)
        apiKey = context.getString(R.string.panel_api_key)
    }
}
