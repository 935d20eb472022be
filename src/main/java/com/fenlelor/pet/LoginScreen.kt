package com.fenlelor.pet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 登录页：账号密码登录与短信验证码登录两种方式 */
@Composable
fun LoginScreen(
    savedAccount: String,
    savedPassword: String,
    rememberAccount: Boolean,
    onLoginSuccess: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    val context = LocalContext.current
    val activity = context as LoginActivity
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE) }
    val phoneMode = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf(savedAccount) }
    val password = remember { mutableStateOf(savedPassword) }
    val rememberPwd = remember { mutableStateOf(rememberAccount) }
    val accountFocused = remember { mutableStateOf(false) }
    val phoneNumber = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val smsSending = remember { mutableStateOf(false) }
    val smsCooldown = remember { mutableStateOf(0) }
    // 没有保存账号（新用户）时显示协议；老用户隐藏，服务端要求时再显示
    val showAgreement = remember { mutableStateOf(savedAccount.isEmpty()) }
    val agreementChecked = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }

    // 倒计时：每秒减 1
    LaunchedEffect(smsCooldown.value) {
        if (smsCooldown.value > 0) {
            delay(1000)
            smsCooldown.value -= 1
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("欢迎登录", style = MaterialTheme.typography.headlineSmall, color = ThemeColor)
        Row {
            TextButton(onClick = { phoneMode.value = false; errorMsg.value = "" }) { Text("账号登录") }
            TextButton(onClick = { phoneMode.value = true; errorMsg.value = "" }) { Text("验证码登录") }
        }
        if (!phoneMode.value) {
            Box {
                OutlinedTextField(
                    account.value, { account.value = it },
                    Modifier.fillMaxWidth().onFocusChanged {
                        if (it.isFocused) accountFocused.value = true
                        else if (accountFocused.value) scope.launch { clearAccountFocusAfterDelay(accountFocused) }
                    },
                    label = { Text("账号") }, singleLine = true
                )
                // 每次获得焦点时读取一次，而不是每次重组都读 prefs
                val history = remember(accountFocused.value) { getAccountHistory(prefs) }
                DropdownMenu(
                    expanded = accountFocused.value && history.isNotEmpty(),
                    onDismissRequest = { accountFocused.value = false },
                    properties = PopupProperties(focusable = false)
                ) {
                    history.forEach { item ->
                        DropdownMenuItem(text = { Text(item) }, onClick = {
                            account.value = item
                            password.value = getSavedPassword(prefs, item)
                            rememberPwd.value = password.value.isNotEmpty()
                            accountFocused.value = false
                        })
                    }
                }
            }
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(),
                label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation()
            )
            Row(Modifier.toggleable(rememberPwd.value) { rememberPwd.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(rememberPwd.value, null)
                Text("记住密码")
            }
        } else {
            OutlinedTextField(
                phoneNumber.value, { phoneNumber.value = it }, Modifier.fillMaxWidth(),
                label = { Text("手机号") }, singleLine = true
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    smsCode.value, { smsCode.value = it }, Modifier.weight(1f),
                    label = { Text("验证码") }, singleLine = true
                )
                TextButton(
                    enabled = !smsSending.value && smsCooldown.value == 0,
                    onClick = {
                        smsSending.value = true
                        scope.launch { sendSmsCode(context, phoneNumber, smsSending, smsCooldown, errorMsg) }
                    }
                ) { Text(if (smsCooldown.value > 0) "${smsCooldown.value} 秒后重发" else "获取验证码") }
            }
        }
        if (showAgreement.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.toggleable(agreementChecked.value) { agreementChecked.value = it }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(agreementChecked.value, null)
                    Text("我已阅读并同意")
                }
                TextButton(onClick = { activity.openLegalUrl(activity.legalTermsUri, "legal/terms.html") }) { Text("《用户协议》") }
                TextButton(onClick = { activity.openLegalUrl(activity.legalPrivacyUri, "legal/privacy.html") }) { Text("《隐私政策》") }
            }
        }
        if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = MaterialTheme.colorScheme.error)
        Button(
            onClick = {
                errorMsg.value = ""
                scope.launch {
                    if (phoneMode.value) {
                        loginWithPhone(context, phoneNumber, smsCode, agreementChecked, showAgreement, isLoading, errorMsg, onLoginSuccess)
                    } else {
                        loginWithAccount(context, account, password, rememberPwd, agreementChecked, showAgreement, isLoading, errorMsg, onLoginSuccess)
                    }
                }
            },
            enabled = !isLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = ButtonColor),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (isLoading.value) "登录中…" else "登录") }
        Row {
            TextButton(onClick = { onOpenUrl("https://www.petshop.example/user/Register.html") }) { Text("注册账号") }
            TextButton(onClick = { activity.openLegalUrl(activity.legalAftersalesUri, "legal/aftersales.html") }) { Text("售后服务") }
            TextButton(onClick = { activity.openLegalUrl(activity.legalAboutUri, "legal/about.html") }) { Text("关于我们") }
        }
    }
}
