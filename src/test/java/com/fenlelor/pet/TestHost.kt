package com.fenlelor.pet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import stubs.PetShopSite

val app: Context get() = ApplicationProvider.getApplicationContext()
val prefs get() = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)!!

/** LoginActivity as the launcher starts it. */
fun launchLogin(): LoginActivity {
    // FileProvider keeps its roots in a static cache, under the data folder of the first test.
    val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (roots.get(null) as HashMap<*, *>).clear()
    var activity: LoginActivity? = null
    ActivityScenario.launch<LoginActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        .onActivity { activity = it }
    return activity!!
}

fun nextStartedActivity(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

/** Account login of a new user: fills the form, ticks the agreement, and plays the login page. */
fun ComposeTestRule.logIn(activity: LoginActivity, account: String, password: String) {
    onNodeWithText("账号").performTextInput(account)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("我已阅读并同意").performClick()
    onNodeWithText("登录").performClick()
    runLoginPage(activity)
}

/** Runs the main looper until [done] holds: the app's IO work posts back to it. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Plays the WebView host of doLogin and doPhoneLogin, which Robolectric does not: the page has
 * loaded, the app's script runs in node against the stand-in site, and what the script passes to
 * LoginBridge.onLoginResult goes to the object the app registered under that name.
 */
fun runLoginPage(activity: Activity) {
    shadowOf(Looper.getMainLooper()).idle()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val webView = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().last()
    val host = shadowOf(webView)
    host.webViewClient.onPageFinished(webView, host.lastLoadedUrl)
    val node = ProcessBuilder("node", "-e", PRELUDE + host.lastEvaluatedJavascript)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
    node.environment()["SITE_CA"] = siteCertificate()
    val answer = node.start().inputStream.bufferedReader().readText().trim()
    val bridge = host.getJavascriptInterface("LoginBridge")
    bridge.javaClass.getMethod("onLoginResult", String::class.java).invoke(bridge, answer)
    shadowOf(Looper.getMainLooper()).idle()
}

private fun siteCertificate(): String {
    val der = Base64.getMimeEncoder().encodeToString(PetShopSite.keyStore().getCertificate("site").encoded)
    return "-----BEGIN CERTIFICATE-----\n$der\n-----END CERTIFICATE-----\n"
}

/** The page's LoginBridge, and a fetch that resolves the script's paths against the site, here. */
private val PRELUDE = """
    const https = require('https');
    var LoginBridge = { onLoginResult: s => console.log(s) };
    var fetch = (path, options) => new Promise((resolve, reject) => {
        const lookup = (host, o, cb) => o && o.all ? cb(null, [{ address: '127.0.0.1', family: 4 }]) : cb(null, '127.0.0.1', 4);
        const request = https.request(new URL(path, 'https://www.petshop.example/'),
            { method: options.method, headers: options.headers, ca: process.env.SITE_CA, lookup }, response => {
                let body = '';
                response.on('data', d => body += d);
                response.on('end', () => resolve({ ok: response.statusCode < 300, json: async () => JSON.parse(body) }));
            });
        request.on('error', reject);
        request.end(options.body);
    });
""".trimIndent() + "\n"
