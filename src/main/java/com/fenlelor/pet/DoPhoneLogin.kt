package com.fenlelor.pet

import android.content.Context

/** 手机号登录：同 doLogin，页面内 POST /api/phone-login */
fun doPhoneLogin(
    context: Context,
    phone: String,
    code: String,
    agreed: Boolean,
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onAgreementRequired: () -> Unit,
    onSuccess: () -> Unit
) {
    onLoading(true)
    openLoginPage(context, PhoneLoginWebViewClient(agreed, context, phone, code, onLoading, onError)) { webView ->
        PhoneLoginJsBridge(context, phone, onLoading, onSuccess, onAgreementRequired, onError, webView)
    }
}
