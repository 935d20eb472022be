/*
 * Fetches a legal page's text by HTTPS GET with 5-second timeouts, returning the body only on HTTP
 * 200.
 */
package com.fenlelor.pet

import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** 从服务器拉取协议页面文本 */
internal fun fetchLegalText(serverPath: String): String? {
    val conn = URL("https://www.petshop.example/$serverPath").openConnection() as HttpsURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 5000
    conn.readTimeout = 5000
    // The finally block disconnects even when reading the body throws.
    if (conn.responseCode == HttpsURLConnection.HTTP_OK) return try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
    conn.disconnect(); return null
}
