/*
 * Retrofit interface with two suspend GET calls, keyed by api_key, returning raw JSON objects;
 * details sends platform=androidtv unless overridden.
 */
package com.dalnetec.isptv.data.panel

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

interface BrandingDocumentApi {
    @GET("android_api.php?action=app_config")
    suspend fun android(@Query("api_key") key: String): JsonObject

    @GET("api.php")
    suspend fun details(@Query("api_key") key: String, @Query("platform") platform: String = "androidtv"): JsonObject
}
