/*
 * Declares the panel's two sports queries as Retrofit suspend calls decoded into SportsConfig. The
 * api_key default reads AppConfig.apiKey at call time, so AppConfig.init must run first.
 */
package com.dalnetec.isptv.data.panel

import com.dalnetec.isptv.AppConfig
import retrofit2.http.GET
import retrofit2.http.Query

/** Typed panel documents; each call sends the app's API key. */
interface PanelApi {
    @GET("android_api.php?action=sports_espn")
    suspend fun sportsConfigEspn(@Query("api_key") key: String = AppConfig.apiKey): SportsConfig

    @GET("android_api.php?action=sports")
    suspend fun sportsConfigFallback(@Query("api_key") key: String = AppConfig.apiKey): SportsConfig
}
