/*
 * Runs a first-launch tour and then shows the weather page in a WebView over a background image. A
 * flag in "melvn_prefs" picks the path. While it is true, WelcomeTour steps through dialogs that
 * ask for location and notification permissions, and the last dialog writes false so later
 * launches go straight to MelvnApp. MelvnApp builds one WebView, keeps https navigation to a
 * single host inside it, hands other links to external apps, and reloads the page every 30
 * seconds. The NotificationHelper made in the activity travels through both composables into the
 * page's script bridge.
 */
package com.example.melvn

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * The activity holds no state of its own and hands everything to Compose.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made once per onCreate and passed down to the WebView script bridge; the activity itself
        // is the Context for preferences and permission prompts.
        val notificationHelper = NotificationHelper(this)
        setContent { WelcomeTour(notificationHelper, this) }
    }
}

@Composable
fun WelcomeTour(notificationHelper: NotificationHelper, context: Context) {

    // MODE_PRIVATE keeps the preferences file readable only by this app.
    val sharedPreferences = context.getSharedPreferences("melvn_prefs", Context.MODE_PRIVATE)
    // Read once into Compose state, and a missing key counts as a first launch. Changing this
    // state at the end of the tour recomposes this function into the main screen without a
    // restart.
    var isFirstLaunch by remember { mutableStateOf(sharedPreferences.getBoolean("is_first_launch", true)) }

    // Returning here skips every tour composable on later launches.
    if (!isFirstLaunch) {
        MelvnApp(notificationHelper)
        return
    }

    // Held only in memory, so leaving mid-tour starts again at step 1 next time, because the flag
    // is written only at step 4.
    var tourStep by remember { mutableStateOf(1) }

    // Exactly one dialog shows at a time, and each step's callback sets the next number: granting
    // location at step 2 sets 3.
    when (tourStep) {
        1 -> TourDialog(
            title = "Welcome to MelVN!",
            description = "MelVN is a weather app that measures in the MLV system.",
            onDismiss = { tourStep = 2 }
        )
        // Location is required, so a denial leaves tourStep at 2 and the same dialog stays up to
        // ask again.
        2 -> PermissionDialog(
            title = "To continue through, please allow location permissions",
            description = "Location permissions will not be used to send data to advertisers, it is solely for weather information",
            permission = Manifest.permission.ACCESS_FINE_LOCATION,
            onPermissionGranted = { tourStep = 3 },
            context = context
        )
        // Optional, so a denial and Skip both advance to step 4.
        3 -> PermissionDialog(
            title = "Lastly, allow notifications to get the latest weather updates!",
            description = "",
            permission = Manifest.permission.POST_NOTIFICATIONS,
            onPermissionGranted = { tourStep = 4 },
            context = context,
            optional = true
        )
        4 -> {

            // Saving the flag and setting the state together records the end of the tour and swaps
            // in MelvnApp at once.
            TourDialog(
                title = "You are all set!",
                description = "Enjoy MelVN",
                buttonText = "Go",
                onDismiss = {
                    sharedPreferences.edit().putBoolean("is_first_launch", false).apply()
                    isFirstLaunch = false
                }
            )
        }
    }
}


/**
 * Used by the plain tour steps; its button, which runs onDismiss, is the only way out.
 */
@Composable
fun TourDialog(title: String, description: String, buttonText: String = "Next", onDismiss: () -> Unit) {
    // An empty onDismissRequest means tapping outside or pressing back does not close the dialog.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text(buttonText)
            }
        },
        title = {
            Text(text = title)
        },
        text = {
            Text(text = description)
        }
    )
}


/**
 * Asks for one runtime permission through the system prompt and moves on through
 * onPermissionGranted.
 */
@Composable
fun PermissionDialog(
    title: String,
    description: String,
    permission: String,
    onPermissionGranted: () -> Unit,
    context: Context,
    optional: Boolean = false
) {
    // The launcher is registered during composition, and the result arrives later through onResult
    // rather than from launch.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted || optional) {
                onPermissionGranted()
            }
        }
    )

    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Button(onClick = { permissionLauncher.launch(permission) }) {
                Text("Allow")
            }
        },
        dismissButton = {
            if (optional) {
                Button(onClick = onPermissionGranted) {
                    Text("Skip")
                }
            }
        },
        title = {
            Text(text = title)
        },
        text = {
            if (description.isNotEmpty()) {
                Text(text = description)
            }
        }
    )
}


@Composable
fun MelvnApp(notificationHelper: NotificationHelper) {
    val context = LocalContext.current

    // remember keeps one WebView across recompositions so the page is not rebuilt, and AndroidView
    // reuses this same instance.
    val webView = remember {
        WebView(context).apply {
            // Transparent so the background image drawn beneath shows through.
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            settings.javaScriptEnabled = true
            // Page scripts reach WebAppInterface under the global name Android.
            addJavascriptInterface(WebAppInterface(context, notificationHelper), "Android")
            webViewClient = object : WebViewClient() {
                // Links to other hosts are opened in an external app
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url
                    // Only https pages on exactly this host load inside the WebView. Anything
                    // else, including http on the same host or a subdomain, is handed to an
                    // external app, and returning true stops the WebView from loading it. When no
                    // installed app can open it, the tap is logged and nothing opens.
                    if (url?.scheme == "https" && url.host == "weather-app.example") {
                        return false
                    }
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.e("MelvnAppWebView", "No app can open $url")
                    }
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs script in the loaded page to shrink it to 85%; because it runs after
                    // every finished load, the timed reloads get it too.
                    view?.loadUrl("javascript:document.body.style.zoom = 0.85;")
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // Errors are only logged, with no retry here, though the timed reload loads
                    // the page again.
                    error?.let {
                        Log.e("MelvnAppWebView", "Error loading page: ${it.description}")
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Grants geolocation only to the same https host that may load inside the WebView.
                // Passing false for retain means the answer is not remembered, so each request is
                // decided again.
                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    val originUri = Uri.parse(origin)
                    val allowed = originUri.scheme == "https" && originUri.host == "weather-app.example"
                    callback.invoke(origin, allowed, false)
                }

                // Forwards page console output to Logcat with its source line, and returning true
                // marks the message handled.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    consoleMessage?.let {
                        Log.d("MelvnAppWebView", "${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}")
                    }
                    return true
                }
            }
            // Loaded once when the WebView is created; later loads come from reload or in-page
            // navigation.
            loadUrl("https://weather-app.example/index_android.html")
        }
    }

    // Reload the page every 30 seconds
    LaunchedEffect(Unit) {
        // Runs while MelvnApp stays composed and is cancelled when it leaves; delay suspends
        // without blocking the main thread.
        while (true) {
            delay(30000L)
            // post queues the reload on the WebView's thread, and it reloads whatever page is
            // current, not necessarily the start URL.
            webView.post {
                webView.reload()
            }
        }
    }

    // Children draw in order, so the image sits behind the WebView.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.mipmap.melvn_phone),
            contentDescription = "Background Image",
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.BottomCenter,
            contentScale = ContentScale.Crop
        )
        // The padding insets the page 16dp at the sides and 32dp at top and bottom, leaving an
        // edge of background visible.
        AndroidView(
            factory = { webView },
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 32.dp)
        )
    }
}
