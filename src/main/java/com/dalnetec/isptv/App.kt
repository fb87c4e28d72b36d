/*
 * Builds the app's shared repositories once in onCreate and supplies Coil's image loader.
 * SessionStore is created before the auth, home and content repositories that take it, and
 * AppConfig.init runs before any of them. VLC is prewarmed last.
 */
package com.dalnetec.isptv

import android.app.Application
import android.graphics.Bitmap
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dalnetec.isptv.data.auth.AuthRepository
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import com.dalnetec.isptv.player.VlcProvider
import java.io.File
import kotlinx.coroutines.Dispatchers

/** Application entry point providing image loading and session state. */
class App : Application(), ImageLoaderFactory {

    /**
     * Reading any lateinit field before onCreate runs throws UninitializedPropertyAccessException;
     * private set keeps assignment inside App.
     */
    lateinit var sessionStore: SessionStore
        private set

    lateinit var brandingRepository: BrandingRepository
        private set

    lateinit var authRepository: AuthRepository
        private set

    lateinit var homeRepository: HomeRepository
        private set

    lateinit var contentRepository: ContentRepository
        private set

    lateinit var tmdbRepository: TmdbRepository
        private set

    /**
     * Coil calls this to build its loader. Work runs on at most three IO threads, and images
     * decode as full ARGB_8888 with no RGB_565 fallback.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .dispatcher(Dispatchers.IO.limitedParallelism(3))
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .allowRgb565(false)
            .crossfade(false)
            .memoryCache {
                // Caps in-memory bitmaps at 15% of the memory Coil computes as available to the
                // app.
                MemoryCache.Builder(this@App)
                    .maxSizePercent(0.15)
                    .build()
            }
            .diskCache {
                // Disk cache is 40 × 1024 × 1024 = 41,943,040 bytes, stored under
                // cacheDir/image_cache.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(40L * 1024 * 1024)
                    .build()
            }
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        AppConfig.init(this)
        sessionStore = SessionStore(this)
        brandingRepository = BrandingRepository(this)
        authRepository = AuthRepository(sessionStore)
        homeRepository = HomeRepository(sessionStore, File(cacheDir, "home_channels.json"))
        contentRepository = ContentRepository(sessionStore)
        tmdbRepository = TmdbRepository()
        // Prewarm VLC.
        VlcProvider.prewarm(this)
    }
}
