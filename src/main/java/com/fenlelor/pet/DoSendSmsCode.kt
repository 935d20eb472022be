package com.fenlelor.pet

import android.content.Context
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 发送短信验证码（POST /api/sms-code），结果在主线程交给 onResult */
fun doSendSmsCode(context: Context, phone: String, onResult: (ok: Boolean, msg: String, needCaptcha: Boolean) -> Unit) {
    val deviceId = getDeviceId(context)
    var ok = false
    var msg = ""
    var needCaptcha = false
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val connection = URL("https://www.petshop.example/api/sms-code").openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("phone_number", phone).put("device_id", deviceId).toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val json = JSONObject(stream.bufferedReader().use { it.readText() })
            connection.disconnect()
            ok = json.optBoolean("ok", false)
            msg = json.optString("message", "").ifEmpty { "验证码发送失败，请稍后重试" }
            needCaptcha = json.optBoolean("need_captcha", false)
        } catch (e: Exception) {
            msg = "网络连接失败，请检查网络后重试"
        }
        withContext(Dispatchers.Main) { reportSmsCodeResult(onResult, ok, msg, needCaptcha) }
    }
}
