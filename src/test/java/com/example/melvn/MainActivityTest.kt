/*
 * Drives MainActivity under Robolectric through its first-launch tour, its permission prompts and
 * the weather screen, asserting on Compose text and on the shadowed WebView. Each test builds the
 * activity with launch or launchWeather, then acts through click or answer. Both of these idle the
 * main looper, so posted work lands before the assertions run. The is_first_launch flag, read
 * through prefs, decides which screen appears, so a test that seeds it must commit before
 * launching.
 */
package com.example.melvn

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule is empty because Robolectric starts the activity, not the rule; the rule only finds
     * the Compose content that the activity sets.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    /**
     * A getter, so each read fetches the application's prefs by name; mode 0 is private.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("melvn_prefs", 0)

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun launchWeather() {
        // commit writes synchronously, so the activity created next already reads false and skips
        // the tour.
        prefs.edit().putBoolean("is_first_launch", false).commit()
        launch()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts nodes instead of asserting that one exists, so a missing text gives false rather than
     * an exception.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Plays the system's permission prompt that the last "Allow" opened; returns what it asked for.
    private fun answer(granted: Boolean): String {
        val shadow = shadowOf(activity)
        // Takes the names from the last request the activity made. The granted or denied state is
        // set on the application first, so a later permission check agrees with the delivered
        // result.
        val permissions = shadow.lastRequestedPermission.requestedPermissions
        val app = shadowOf(activity.application)
        if (granted) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        // The AndroidX permission contracts parse these names and results extras. The one-entry
        // results array matches the single permission this helper expects.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED)))
        shadowOf(Looper.getMainLooper()).idle()
        return permissions.single()
    }

    private fun toNotificationStep() {
        // Reaches the notification step by passing the welcome, opening the location prompt and
        // granting it.
        launch(); click("Next"); click("Allow"); answer(true)
    }

    /**
     * Searches the view tree depth-first in child order and returns the first WebView, or null
     * when none is shown.
     */
    private fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    /**
     * The !! makes a test fail when no WebView exists, which is how bare webView() calls assert
     * that the weather screen is showing.
     */
    private fun webView() = find(activity.window.decorView)!!

    /**
     * A dynamic proxy stands in for the request. getUrl gives the parsed URL and every other
     * method answers false, so only getUrl and boolean methods can be called on it.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else false
    } as WebResourceRequest

    @Test fun firstLaunchShowsTheTour() {
        launch()
        assertTrue(shows("Welcome to MelVN!"))
    }

    @Test fun nextGoesToTheLocationStep() {
        launch(); click("Next")
        assertTrue(shows("To continue through, please allow location permissions"))
    }

    @Test fun locationStepAsksAndMovesOnOnlyWhenGranted() {
        launch(); click("Next"); click("Allow")
        assertEquals(ACCESS_FINE_LOCATION, answer(false))
        assertTrue(shows("To continue through, please allow location permissions"))
        click("Allow"); answer(true)
        assertTrue(shows("Lastly, allow notifications to get the latest weather updates!"))
    }

    @Test fun notificationStepMovesOnEvenWhenDenied() {
        toNotificationStep(); click("Allow")
        assertEquals(POST_NOTIFICATIONS, answer(false))
        assertTrue(shows("You are all set!"))
    }

    @Test fun skipMovesOnWithoutAPrompt() {
        toNotificationStep(); click("Skip")
        // Skip prompts for nothing, so the last request is still the location one from
        // toNotificationStep.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(shows("You are all set!"))
    }

    @Test fun goSavesTheFlagAndShowsTheWeatherNowAndOnNextLaunch() {
        toNotificationStep(); click("Skip"); click("Go")
        assertFalse(prefs.getBoolean("is_first_launch", true))
        assertFalse(shows("You are all set!"))
        webView()
        // A new activity reads the saved flag, so it opens straight on the weather screen.
        launch()
        assertFalse(shows("Welcome to MelVN!"))
        webView()
    }

    @Test fun weatherScreenShowsThePageOverTheImageAndReloadsIt() {
        launchWeather()
        val web = shadowOf(webView())
        rule.onNodeWithContentDescription("Background Image").assertExists()
        assertEquals("https://weather-app.example/index_android.html", web.lastLoadedUrl)
        assertTrue(webView().settings.javaScriptEnabled)
        assertEquals(0, web.backgroundColor)
        // When the page finishes, the client loads the zoom script as a javascript URL, and the
        // shadow records it as the last loaded URL.
        web.webViewClient.onPageFinished(webView(), web.lastLoadedUrl)
        assertEquals("javascript:document.body.style.zoom = 0.85;", web.lastLoadedUrl)
        // Reloading follows the Compose clock, so advancing it by 30 s and then idling gives
        // exactly one reload.
        rule.mainClock.advanceTimeBy(30_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, web.reloadInvocations)
    }

    @Test fun onlyHttpsOnTheOwnHostStaysInside() {
        launchWeather()
        val client = shadowOf(webView()).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView(), request("https://weather-app.example/radar.html")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Plain http, a www subdomain and a foreign host each leave the WebView as an ACTION_VIEW
        // intent for the same URI.
        for (url in listOf("http://weather-app.example/", "https://www.weather-app.example/", "https://example.org/")) {
            assertTrue(client.shouldOverrideUrlLoading(webView(), request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // From here on, startActivity throws when nothing resolves the intent, and the override
        // still returns true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://example.org/")))
    }

    @Test fun geolocationOnlyForTheOwnHttpsOriginAndNeverRetained() {
        launchWeather()
        val answers = mutableListOf<Pair<Boolean, Boolean>>()
        for (origin in listOf("https://weather-app.example", "http://weather-app.example", "https://example.org")) {
            shadowOf(webView()).webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, retain -> answers += allow to retain }
        }
        // Only the exact https origin is allowed, and retain is false in every answer.
        assertEquals(listOf(true to false, false to false, false to false), answers)
    }

    @Test fun pageCallPostsANotificationOnTheAppsChannel() {
        launchWeather()
        (shadowOf(webView()).getJavascriptInterface("Android") as WebAppInterface).showNotification("Storm", "Stay inside")
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Storm", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stay inside", notification.extras.getString(Notification.EXTRA_TEXT))
        // A non-null channel proves that the helper created the channel the notification names.
        assertNotNull(manager.getNotificationChannel(notification.channelId))
    }

    @Test fun loadErrorsAndConsoleLinesAreLogged() {
        launchWeather()
        val web = shadowOf(webView())
        web.webViewClient.onReceivedError(webView(), request("https://weather-app.example/"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // Returning true tells the WebView that the message was handled.
        assertTrue(web.webChromeClient.onConsoleMessage(ConsoleMessage("Loaded", "app.js", 12, ConsoleMessage.MessageLevel.LOG)))
        // Errors log their description, and console lines log the message, line number and source
        // under the same tag, in call order.
        assertEquals(listOf("Error loading page: net::ERR_NAME_NOT_RESOLVED", "Loaded -- From line 12 of app.js"),
            ShadowLog.getLogsForTag("MelvnAppWebView").map { it.msg })
    }
}
