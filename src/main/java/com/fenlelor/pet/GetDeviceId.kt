package com.fenlelor.pet

import android.content.Context
import java.util.UUID

/** 本次安装的设备 id：首次调用时生成并保存 */
fun getDeviceId(ctx: Context): String {
    val prefs = ctx.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
    return prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
}
