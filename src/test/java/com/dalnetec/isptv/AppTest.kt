/*
 * Robolectric tests of App start-up. They check that the resource panel URL and key reach
 * AppConfig and that every repository exists. They also check that Coil's loader keeps a 40 MiB
 * disk cache under cacheDir and decodes to ARGB_8888 with RGB_565 not allowed. The image test
 * writes a real PNG and loads it through that loader.
 */
package com.dalnetec.isptv

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import coil.annotation.ExperimentalCoilApi
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoilApi::class)
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Robolectric creates and starts App before each test, so AppConfig and the repositories are
     * already set up here.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun startCreatesConfigAndEveryRepository() {
        assertEquals("http://127.0.0.1:47211/", AppConfig.panelUrl)
        assertEquals("sample-api-key", AppConfig.apiKey)
        listOf(app.sessionStore, app.brandingRepository, app.authRepository, app.homeRepository,
            app.contentRepository, app.tmdbRepository).forEach(::assertNotNull)
    }

    @Test(timeout = 60_000)
    fun imageLoaderDecodesArgb8888WithItsDiskCache() {
        val loader = app.imageLoader
        assertEquals(app.cacheDir.resolve("image_cache").toOkioPath(), loader.diskCache!!.directory)
        // 40L * 1024 * 1024 is 41,943,040 bytes; the L keeps the product in Long arithmetic.
        assertEquals(40L * 1024 * 1024, loader.diskCache!!.maxSize)
        assertEquals(Bitmap.Config.ARGB_8888, loader.defaults.bitmapConfig)
        assertFalse(loader.defaults.allowRgb565)

        val image = File(app.cacheDir, "dot.png")
        // PNG is lossless, so the quality of 100 has no effect; a 4×4 ARGB_8888 bitmap is enough
        // to check size and format after decoding.
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Coil resumes on the main thread, so the main looper is idled until the load ends.
        val load = CoroutineScope(Dispatchers.IO).async { loader.execute(ImageRequest.Builder(app).data(image).build()) }
        // Without idle(), the queued main-thread work would never run, and the loop would spin
        // until the 60 s timeout fails the test.
        while (!load.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The load has already completed, so runBlocking returns at once; a failed load would fail
        // the cast to SuccessResult.
        val bitmap = (runBlocking { load.await() } as SuccessResult).drawable as BitmapDrawable
        assertEquals(4, bitmap.bitmap.width)
        // Checks the decoded bitmap itself, not only the loader default.
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.bitmap.config)
    }
}
