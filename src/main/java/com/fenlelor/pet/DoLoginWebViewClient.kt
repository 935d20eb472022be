/*
 * Once the login page loads, injects a script that posts the escaped account and password to
 * /api/login with cookies, then hands the JSON outcome to the page's LoginBridge object. A load
 * failure instead clears loading, shows a network error and destroys the WebView.
 */
package com.fenlelor.pet

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

class DoLoginWebViewClient(
    private val agreementChecked: Boolean,
    private val password: String,
    private val account: String,
    private val onLoading: (Boolean) -> Unit,
    private val onError: (String) -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // Spliced in after the password field, inside the JSON object literal.
        val agreeJs = if (agreementChecked) ", agreeTerms: true, agreements: []" else ""
        // Backslashes are doubled first so the escapes added next stay single, and a'b becomes
        // a\'b inside the quoted literal.
        val pwdEscaped = password.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        val accountEscaped = account.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        // Any non-2xx status forces ok to false even if the body claims success, and a non-JSON
        // body or network failure reaches catch and still reports ok:false.
        val js = """
                    (async function(){
                        try{
                            var resp = await fetch('/api/login', {
                                method:'POST',
                                headers:{'Content-Type':'application/json'},
                                body: JSON.stringify({account:'${accountEscaped}',password:'${pwdEscaped}'${agreeJs}}),
                                credentials:'include'
                            });
                            var data = await resp.json();
                            data.ok = resp.ok && (data.ok !== false);
                            LoginBridge.onLoginResult(JSON.stringify(data));
                        }catch(e){
                            LoginBridge.onLoginResult(JSON.stringify({ok:false,message:e.message||'网络错误'}));
                        }
                    })();
                """.trimIndent()
        view.evaluateJavascript(js, null)
    }
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        onLoading(false)
        onError("网络连接失败，请检查网络后重试")
        try {
            val parent = view?.parent as? ViewGroup
            if (parent != null && view != null) parent.removeView(view)
            view?.destroy()
        } catch (e: Exception) {}
    }
}
