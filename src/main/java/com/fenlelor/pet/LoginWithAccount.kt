/*
 * Reads the account form's Compose state and hands it to doLogin, wiring callbacks that write
 * loading and error state back into the same holders.
 */
package com.fenlelor.pet

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loginWithAccount(
    context: Context,
    account: MutableState<String>,
    password: MutableState<String>,
    rememberPwd: MutableState<Boolean>,
    agreementChecked: MutableState<Boolean>,
    showAgreement: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    onLoginSuccess: () -> Unit
) {
    // Only the account is trimmed; the password is passed exactly as typed.
    val acc = account.value.trim()
    val pwd = password.value
    val pwdRemember = rememberPwd.value
    // 未显示协议时视为已同意
    val agreed = agreementChecked.value || !showAgreement.value
    doLogin(context, acc, pwd, pwdRemember, agreed, { isLoading.value = it }, { errorMsg.value = it }, { showAgreement.value = true; errorMsg.value = "协议已更新，请勾选同意后重新登录" }, onLoginSuccess)
}
