package com.dalnetec.isptv.data.panel

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.ui.theme.AppPalette
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Loads panel branding, caches it per panel URL + API key and applies it to the
 *  live `AppPalette`. Also hands out the [PanelApi] built on the same client. */
class BrandingRepository(context: Context) {
    private val prefs = context.getSharedPreferences("remote_appearance", Context.MODE_PRIVATE)
    private val gate = Mutex()
    // Compose state; writes go through a mutable snapshot that is applied at once.
    var current: BrandingConfig? by mutableStateOf(null)
        private set
    // Lets the 30s re-poll in refreshIfDue skip the network when a load just ran.
    @Volatile private var lastLoad = 0L

    /** Read one cached CMS config only when it belongs to this panel URL + API key. */
    private fun readCache(): BrandingConfig? = runCatching {
        // The scope is checked before decoding, so data stored for another panel URL or key is
        // never parsed.
        if (prefs.getString("scope", null) != cacheScope) return@runCatching null
        val cached = prefs.getString("branding", null) ?: return@runCatching null
        PanelBrandingAdapter.decodeDetails(json.parseToJsonElement(cached).jsonObject, json)
    }.getOrNull()

    /** Discard the only cached copy after a failure that rules out the offline cache. */
    private fun clearCachedConfig() {
        // Both keys are removed together, so no scope is left behind without its config.
        prefs.edit().remove("branding").remove("scope").apply()
        Snapshot.withMutableSnapshot { current = null }
        _branding.value = null
        _androidConfig.value = null
        legacyAndroidConfig = null
    }

    /**
     * Publish a validated config to compose state and the in-memory app palette.
     *
     * @param cfg Trusted config decoded from the network or current-panel cache.
     * @return The exact config assigned to [current].
     */
    private fun applyDesign(cfg: BrandingConfig): BrandingConfig {
        val appearance = PanelBrandingAdapter.appearance(cfg, legacyAndroidConfig)
        val enforcedConfig = PanelBrandingAdapter.effectiveConfig(cfg)
        // Palette and current change in one snapshot, so Compose readers never see the new config
        // with the old palette.
        Snapshot.withMutableSnapshot {
            AppPalette.update(appearance)
            current = enforcedConfig
        }
        _branding.value = enforcedConfig
        _androidConfig.value = PanelBrandingAdapter.androidConfig(cfg, legacyAndroidConfig)
        return enforcedConfig
    }

    // Lenient JSON shared by the Retrofit converter and the on-disk cache.
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }
    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val retrofit = Retrofit.Builder()
        .baseUrl(AppConfig.panelUrl)
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
    // One typed tree; the same client also returns raw documents for PanelBrandingAdapter.
    val api: PanelApi = retrofit.create(PanelApi::class.java)
    private val documents: BrandingDocumentApi = retrofit.create(BrandingDocumentApi::class.java)
    // SHA-256 of panel URL + API key, so a cache written for another panel or key is ignored.
    private val cacheScope = MessageDigest.getInstance("SHA-256")
        .digest((AppConfig.panelUrl + "\n" + AppConfig.apiKey).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private val _branding = MutableStateFlow<BrandingConfig?>(null)
    val branding: StateFlow<BrandingConfig?> = _branding
    private val _sports = MutableStateFlow<SportsConfig?>(null)
    val sports: StateFlow<SportsConfig?> = _sports
    private val _androidConfig = MutableStateFlow<AndroidConfig?>(null)
    val androidConfig: StateFlow<AndroidConfig?> = _androidConfig
    private var legacyAndroidConfig: AndroidConfig? = null

    // Seed in-memory state from the cache of the same panel + key.
    init {
        // Runs after _branding, _androidConfig and legacyAndroidConfig are declared, because
        // applyDesign writes to them; moving this block above those properties would hit them
        // before they are initialized.
        readCache()?.let { applyDesign(it) }
    }

    suspend fun load(): BrandingConfig = withContext(Dispatchers.IO) {
        gate.withLock {
        val brand = try {
            // Stamped before the request, so a failed or slow load still counts and refreshIfDue
            // waits 30s from when the attempt started.
            lastLoad = SystemClock.elapsedRealtime()
            val public = documents.details(AppConfig.apiKey)
            // The cache is written only after decoding succeeds, so a document that fails to
            // decode never replaces the stored copy.
            PanelBrandingAdapter.decodeDetails(public, json)
                .also { fresh ->
                prefs.edit()
                    .putString("branding", json.encodeToString(BrandingConfig.serializer(), fresh))
                    .putString("scope", cacheScope)
                    .apply()
            }
        } catch (cancelled: CancellationException) {
            // Never surface an in-flight refresh as a panel configuration failure.
            throw cancelled
        } catch (failure: Exception) {
            if (!PanelBrandingAdapter.canUseOfflineCache(failure)) {
                // Not a failure the offline cache may cover: drop the cache and surface it.
                clearCachedConfig()
                throw failure
            }
            // The cache is read again under the current scope; with no matching copy the original
            // failure is rethrown.
            readCache() ?: throw failure
        }
        applyDesign(brand)
        }
    }

    /** Advanced Android design is a separate public document. A failed read
     *  leaves it absent (null). */
    suspend fun loadAndroidConfig(): AndroidConfig? {
        val fresh = try {
            PanelBrandingAdapter.decodeAndroid(documents.android(AppConfig.apiKey), json)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            null
        }
        // Replace the legacy snapshot even when the new document is absent.
        legacyAndroidConfig = fresh
        // current may still be null here; the result is computed from whatever brand is loaded at
        // this moment.
        val effective = PanelBrandingAdapter.androidConfig(current, fresh)
        _androidConfig.value = effective
        // When the brand carries its own androidTvAppearance, the palette set by applyDesign is
        // left as is.
        if (current?.androidTvAppearance == null) current?.let { brand ->
            Snapshot.withMutableSnapshot {
                AppPalette.update(PanelBrandingAdapter.appearance(brand, effective))
            }
        }
        return effective
    }

    /** Throttled re-poll: reloads only when the last load started at least 30s ago. */
    suspend fun refreshIfDue() {
        // lastLoad is 0 until the first load. With lastLoad 100_000, a call at 125_000 is skipped
        // (25s) and a call at 130_000 reloads.
        if (SystemClock.elapsedRealtime() - lastLoad >= 30_000L) load()
    }

    /** Sports config: the ESPN endpoint first, the fallback endpoint when that fails
     *  or has no leagues. */
    suspend fun loadSports(): SportsConfig? {
        // An ESPN result with no leagues is treated like a failure. The fallback result is taken
        // as is, and if both calls fail sports becomes null. Cancellation is rethrown and leaves
        // sports as it was.
        _sports.value = runCatching { api.sportsConfigEspn() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.takeIf { it.leagues.isNotEmpty() }
            ?: runCatching { api.sportsConfigFallback() }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
        return _sports.value
    }
}
