/*
 * Requests an SMS code for the current phone number and turns doSendSmsCode's result into state
 * updates.
 */
package com.fenlelor.pet

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sendSmsCode(
    context: Context,
    phoneNumber: MutableState<String>,
    smsSending: MutableState<Boolean>,
    smsCooldown: MutableState<Int>,
    errorMsg: MutableState<String>
) {
    doSendSmsCode(context, phoneNumber.value) { success, message, needsCaptcha ->
        smsSending.value = false
        // Sending resets either way; success clears the error and sets the cooldown to 60, while
        // failure leaves the cooldown unchanged.
        if (success) { smsCooldown.value = 60; errorMsg.value = "" }
        else errorMsg.value = if (needsCaptcha) "当前环境需图形验证，请前往网页端完成登录" else message
    }
}
