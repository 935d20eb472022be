/*
 * Passes the trimmed phone and SMS code from Compose state to doPhoneLogin, whose callbacks update
 * loading, error text and the agreement prompt.
 */
package com.fenlelor.pet

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loginWithPhone(
    context: Context,
    phoneNumber: MutableState<String>,
    smsCode: MutableState<String>,
    agreementChecked: MutableState<Boolean>,
    showAgreement: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    onLoginSuccess: () -> Unit
) {
    val phone = phoneNumber.value.trim()
    val code = smsCode.value.trim()
    // 未显示协议时视为已同意
    val agreed = agreementChecked.value || !showAgreement.value
    // The third callback shows the agreement, so a retry counts as agreed only if its box is
    // ticked.
    doPhoneLogin(context, phone, code, agreed, { isLoading.value = it }, { errorMsg.value = it }, { showAgreement.value = true; errorMsg.value = "协议已更新，请勾选同意后重新登录" }, onLoginSuccess)
}
