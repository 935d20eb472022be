/*
 * Takes the login script's JSON result and, on success, stores the account, remember flag and
 * password choice in login_prefs before signalling the UI. Every path clears loading first, then
 * reports success, an agreement prompt or an error, and destroys the WebView 500 ms later.
 */
package com.fenlelor.pet

import android.content.Context
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

class DoLoginJsBridge(
    private val ctx: Context,
    private val rememberPwd: Boolean,
    private val account: String,
    private val password: String,
    private val onLoading: (Boolean) -> Unit,
    private val onSuccess: () -> Unit,
    private val onAgreementRequired: () -> Unit,
    private val onError: (String) -> Unit,
    private val webView: WebView
) {
    @JavascriptInterface
    fun onLoginResult(jsonStr: String) {
        // Malformed JSON throws here and is reported as an error that includes the exception
        // message.
        try { handleLoginResult(jsonStr) } catch (e: Exception) {
            onLoading(false); onError("登录失败：${e.message}")
        } finally { webView.postDelayed({ destroyWebView(webView) }, 500) }
    }

    private fun handleLoginResult(jsonStr: String) {
        val json = JSONObject(jsonStr)
        // A missing ok field counts as failure.
        val ok = json.optBoolean("ok", false)
        val code = json.optString("code", "")
        val msg = json.optString("message", "")
        if (ok) {
            try {
                val prefs = ctx.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
                prefs.edit().apply {
                    putString("account", account)
                    putBoolean("remember", rememberPwd)
                    // When remember is off the stored password is removed, so no earlier one
                    // remains.
                    if (rememberPwd) putString("password", encryptPassword(password)) else remove("password")
                    apply()
                }
                if (rememberPwd) saveCredential(prefs, account, password) else removeCredential(prefs, account)
                addAccountToHistory(prefs, account)
            } catch (e: Exception) {}
            onLoading(false); onSuccess()
        } else {
            onLoading(false)
            if (code == "AGREEMENT_REQUIRED") { onAgreementRequired() } else { onError(if (msg.isEmpty()) "登录失败，请检查账号和密码" else msg) }
        }
    }

    private fun destroyWebView(view: WebView) {
        try { (view.parent as? ViewGroup)?.removeView(view); view.destroy() } catch (e: Exception) {}
    }
}
