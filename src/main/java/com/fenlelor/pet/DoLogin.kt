package com.fenlelor.pet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 账号登录：隐藏的 WebView 打开站点页面，DoLoginWebViewClient 在页面内 POST /api/login，
 * 结果交给 DoLoginJsBridge（站点的 cookie 留给主页面）。
 */
fun doLogin(
    context: Context,
    account: String,
    password: String,
    remember: Boolean,
    agreed: Boolean,
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onAgreementRequired: () -> Unit,
    onSuccess: () -> Unit
) {
    onLoading(true)
    openLoginPage(context, DoLoginWebViewClient(agreed, password, account, onLoading, onError)) { webView ->
        DoLoginJsBridge(context, remember, account, password, onLoading, onSuccess, onAgreementRequired, onError, webView)
    }
}

/** 在主线程把隐藏的 WebView 加到页面上，注册 LoginBridge 与 client 后打开站点 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal fun openLoginPage(context: Context, client: WebViewClient, bridge: (WebView) -> Any) {
    val activity = context as Activity
    activity.runOnUiThread {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge(webView), "LoginBridge")
        webView.webViewClient = client
        activity.addContentView(webView, ViewGroup.LayoutParams(0, 0))
        webView.loadUrl("https://www.petshop.example/")
    }
}
