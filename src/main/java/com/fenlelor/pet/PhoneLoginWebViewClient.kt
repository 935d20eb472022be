/*
 * After the page loads, injects a script that posts the phone number, SMS code and this device's
 * id to /api/phone-login with cookies, then passes the JSON outcome to LoginBridge. A load error
 * clears loading, shows a network message and destroys the WebView.
 */
package com.fenlelor.pet

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/** 手机号登录 WebView 客户端 */
class PhoneLoginWebViewClient(
    private val agreementChecked: Boolean,
    private val ctx: Context,
    private val phone: String,
    private val smsCode: String,
    private val onLoading: (Boolean) -> Unit,
    private val onError: (String) -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // Appended inside the request object, after device_id.
        val agreeJs = if (agreementChecked) ", agreeTerms: true, agreements: []" else ""
        val deviceId = getDeviceId(ctx)
        // Backslashes are replaced first so the escapes added by the later replaces are not
        // doubled, and a newline becomes the two characters \n.
        val phoneEscaped = phone.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        val smsCodeEscaped = smsCode.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        // An HTTP error status forces ok to false regardless of the body. A thrown fetch or JSON
        // parse error is reported as ok:false with its message or a default text.
        val js = """
                    (async function(){
                        try{
                            var resp = await fetch('/api/phone-login', {
                                method:'POST',
                                headers:{'Content-Type':'application/json'},
                                body: JSON.stringify({phone_number:'${phoneEscaped}',sms_code:'${smsCodeEscaped}',device_id:'${deviceId}'${agreeJs}}),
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
