/*
 * Drives BrandingRepository against a MockWebServer bound to the panel URL's port, with documents
 * served per call. The tests pin down the repository's rules. A good branding document is applied
 * to AppPalette and cached for the next start. Network failures and 5xx answers keep the cache,
 * while 4xx answers and refused documents clear it. The panel's appearance contract overrides
 * legacy colours, refreshIfDue waits 30 seconds, and sports fall back from the ESPN action to the
 * plain one.
 */
package com.dalnetec.isptv.data.panel

import com.dalnetec.isptv.App
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.ui.theme.AppPalette
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class BrandingRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The App's shared instance; the tests build a separate BrandingRepository(app) to stand for
     * the next app start.
     */
    private val repository get() = app.brandingRepository
    private val server = MockWebServer()
    // Document per call: "api.php", or the action of android_api.php.
    private val documents = mutableMapOf<String, MockResponse>()

    /**
     * Replaces any earlier document for the same call, so a test can change the answer between
     * loads.
     */
    private fun serve(call: String, body: String, code: Int = 200) {
        documents[call] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * Holds every field decodeDetails requires; extra is spliced in before the closing brace, so
     * it must begin with a comma.
     */
    private fun brand(extra: String = "") = """{"moviesEnabled":true,"seriesEnabled":true,"sportsEnabled":true,
        "logoutEnabled":false,"demoEnabled":false,"loginMode":"code","servidores":[{"hdPosterUrl":"http://p/"}],
        "logo":"http://l/logo.png","sidebarBgColor":"#101010","sidebarTextColor":"#A0A0A0"$extra}"""

    @Before
    fun startPanel() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Every request must carry the app's key.
                assertEquals(AppConfig.apiKey, url.queryParameter("api_key"))
                // Calls with an action parameter are keyed by it. Others are keyed by the path
                // without its leading slash, so /api.php gives api.php. Unserved calls get 404.
                return documents[url.queryParameter("action") ?: url.encodedPath.drop(1)]
                    ?: MockResponse().setResponseCode(404)
            }
        }
        // Using the port from AppConfig.panelUrl lets the app's own HTTP client reach this server
        // unchanged.
        server.start(InetAddress.getByName("127.0.0.1"), AppConfig.panelUrl.toHttpUrl().port)
    }

    @After
    fun stopPanel() = server.shutdown()

    @Test
    fun loadAppliesAndCachesForTheNextStart() = runBlocking {
        serve("api.php", brand())
        val loaded = repository.load()
        assertEquals("#101010", loaded.sidebarBgColor)
        assertEquals(loaded, repository.current)
        assertEquals(loaded, repository.branding.value)
        assertEquals("#101010", AppPalette.appearance.colors["panel"])
        // load fills androidConfig from the branding document itself, taking the icon from logo;
        // the single request counted below shows that app_config is not fetched.
        assertEquals("http://l/logo.png", repository.androidConfig.value?.icon)

        // A fresh repository reads its starting value from the cache the first load wrote, with no
        // request of its own.
        val nextStart = BrandingRepository(app)
        assertEquals(loaded, nextStart.current)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun networkFailureAnd5xxFallBackToTheCache() = runBlocking {
        serve("api.php", brand())
        val cached = repository.load()
        // A 503 returns the cached config instead of throwing.
        serve("api.php", "{}", 503)
        assertEquals(cached, repository.load())
        // With the server down the connection fails, yet a new repository still returns the cache
        // it read when built.
        server.shutdown()
        assertEquals(cached, BrandingRepository(app).load())
    }

    @Test
    fun clientErrorsAndRefusalsDropTheCache() = runBlocking {
        serve("api.php", brand())
        repository.load()
        serve("api.php", "{}", 403)
        // A 403 surfaces as Retrofit's HttpException and clears the cache both in memory and on
        // disk, since a fresh repository starts with none.
        assertThrows(HttpException::class.java) { runBlocking { repository.load() } }
        assertNull(repository.current)
        assertNull(BrandingRepository(app).current)

        serve("api.php", brand())
        repository.load()
        // A 200 document whose status is Denied counts as a refusal and also clears the disk
        // cache.
        serve("api.php", brand(""","status":"Denied""""))
        assertThrows(PanelContractException::class.java) { runBlocking { repository.load() } }
        assertNull(BrandingRepository(app).current)
    }

    @Test
    fun panelAppearanceContractSetsPaletteAndConfig() = runBlocking {
        serve("api.php", brand(""","androidTvAppearance":{"schemaVersion":1,"appName":"Canal",
            "logoHeightDp":60,"colors":{"panel":"#222222"},"opacity":{"panel":50}}"""))
        val loaded = repository.load()
        // panel #222222 overrides the legacy #101010, while sidebarTextColor keeps #A0A0A0 because
        // the contract has no muted colour.
        assertEquals("#222222", loaded.sidebarBgColor)
        assertEquals("#A0A0A0", loaded.sidebarTextColor)
        // logoHeightDp 60 doubled gives 120, and opacity panel 50 replaces the default 100.
        assertEquals(120, loaded.homeLogoH)
        assertEquals(50, loaded.sidebarBgOpacity)
        // The contract itself becomes the palette, not an appearance derived from legacy fields.
        assertEquals(loaded.androidTvAppearance, AppPalette.appearance)
        assertEquals("Canal", repository.androidConfig.value?.appName)
    }

    @Test
    fun androidDocumentWithoutOtaIsAbsent() = runBlocking {
        serve("api.php", brand())
        repository.load()
        // An app_config document with an ota object counts; its appName is applied and also
        // reaches the palette.
        serve("app_config", """{"appName":"Mi TV","icon":"","ota":{}}""")
        assertEquals("Mi TV", repository.loadAndroidConfig()?.appName)
        assertEquals("Mi TV", AppPalette.appearance.appName)

        // Without ota, the result is built from branding instead: the default app name, the logo
        // as icon, and the palette name back to the default.
        serve("app_config", """{"appName":"Mi TV","icon":""}""")
        val absent = repository.loadAndroidConfig()
        assertEquals(AppAppearance().appName, absent?.appName)
        assertEquals("http://l/logo.png", absent?.icon)
        assertEquals(AppAppearance().appName, AppPalette.appearance.appName)
    }

    @Test
    fun refreshIfDueWaitsThirtySecondsFromTheLastLoad() = runBlocking {
        serve("api.php", brand())
        repository.load()
        ShadowSystemClock.advanceBy(29, TimeUnit.SECONDS)
        repository.refreshIfDue()
        assertEquals(1, server.requestCount)
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS)
        repository.refreshIfDue()
        assertEquals(2, server.requestCount)
    }

    @Test
    fun sportsFallBackWhenEspnHasNoLeaguesAndAreNullWhenBothFail() = runBlocking {
        // An empty leagues list counts as no config, so the plain sports action is tried and its
        // one league is returned.
        serve("sports_espn", """{"leagues":[]}""")
        serve("sports", """{"leagues":[{"id":"esp.1"}]}""")
        assertEquals(1, repository.loadSports()?.leagues?.size)
        // When both actions answer 500, loadSports returns null and sports.value is cleared as
        // well.
        serve("sports_espn", "{}", 500)
        serve("sports", "{}", 500)
        assertNull(repository.loadSports())
        assertNull(repository.sports.value)
    }

    @Test
    fun cancelledSportsLoadKeepsTheLoadedConfig() = runBlocking {
        serve("sports_espn", """{"leagues":[{"id":"esp.1"}]}""")
        val loaded = repository.loadSports()
        // NO_RESPONSE leaves the next ESPN request hanging, so the load can be cancelled while in
        // flight.
        documents["sports_espn"] = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        val inFlight = launch(Dispatchers.IO) { repository.loadSports() }
        // The first loadSports made one request, so a count of 2 means the hanging request has
        // reached the server.
        while (server.requestCount < 2) delay(10)
        inFlight.cancelAndJoin()
        // Unlike a failed load, cancellation leaves sports.value at the last loaded config.
        assertEquals(loaded, repository.sports.value)
    }
}
