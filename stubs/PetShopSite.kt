/*
 * Stand-in for the site https://www.petshop.example, which can't be had here: a small HTTPS server
 * on 127.0.0.1:443 with the self-signed certificate in stubs/site.jks, started in-process by the
 * tests and by the README's start command as a JUnit rule. The JVM reaches it through settings
 * only (-Djdk.net.hosts.file=stubs/hosts and that trust store, set in the pom). It keeps its own
 * state: the accounts of stubs/accounts.txt and what they agreed to, the SMS codes it "sends" (it
 * prints them, as the SMS gateway would deliver them), the app version and APK it offers.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.rules.ExternalResource

class PetShopSite(
    var versionName: String = "2.30.0",
    var apk: File = File("target/app.apk"),
    var legalDir: File = File("src/main/assets/legal")
) : ExternalResource() {
    private class SmsCode(val deviceId: String, val code: String, val sentAt: Long, var used: Boolean = false)

    private val passwords = HashMap<String, String>()
    private val agreed = HashMap<String, Boolean>()
    private val smsCodes = HashMap<String, SmsCode>()
    private val random = SecureRandom()
    private lateinit var server: HttpsServer

    /** Where /api/app/version says the APK is; by default this server's copy of [apk]. */
    var apkUrl: String? = null

    /** Every request, as "METHOD /path". */
    val requests = CopyOnWriteArrayList<String>()

    /** The code last sent to that phone, as the user would read it from the SMS. */
    @Synchronized fun sentCode(phone: String): String? = smsCodes[phone]?.code

    override fun before() {
        File("stubs/accounts.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach {
            val (account, password, agreedTerms) = it.trim().split(Regex("\\s+"))
            passwords[account] = password
            agreed[account] = agreedTerms == "yes"
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore(), PASSWORD) }.keyManagers
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun after() = server.stop(0)

    @Synchronized private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        val body = exchange.requestBody.readBytes().decodeToString()
        val request = if (body.isBlank()) JSONObject() else JSONObject(body)
        when {
            path == "/api/login" -> login(exchange, request)
            path == "/api/sms-code" -> sendSmsCode(exchange, request)
            path == "/api/phone-login" -> phoneLogin(exchange, request)
            path == "/api/app/version" -> json(exchange, 200, JSONObject().put("versionName", versionName)
                .put("apkUrl", apkUrl ?: "https://www.petshop.example/apk/${apk.name}"))
            path == "/apk/${apk.name}" && apk.isFile -> send(exchange, 200, "application/vnd.android.package-archive", apk.readBytes())
            path.startsWith("/legal/") -> File(legalDir, path.removePrefix("/legal/")).let { file ->
                if (file.isFile) send(exchange, 200, "text/html; charset=utf-8", file.readBytes())
                else send(exchange, 404, "text/plain", "not found".toByteArray())
            }
            path.startsWith("/api/") || path.startsWith("/apk/") -> send(exchange, 404, "text/plain", "not found".toByteArray())
            else -> send(exchange, 200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>${path.substringAfterLast('/')}</title></head><body></body></html>".toByteArray())
        }
    }

    private fun login(exchange: HttpExchange, request: JSONObject) {
        val account = request.optString("account")
        if (passwords[account] != request.optString("password")) {
            json(exchange, 401, JSONObject().put("ok", false).put("message", "账号或密码错误"))
        } else if (agreementMissing(account, request)) {
            json(exchange, 403, JSONObject().put("ok", false).put("code", "AGREEMENT_REQUIRED"))
        } else {
            startSession(exchange)
        }
    }

    private fun sendSmsCode(exchange: HttpExchange, request: JSONObject) {
        val phone = request.optString("phone_number")
        val last = smsCodes[phone]
        val now = System.currentTimeMillis()
        if (!phone.matches(Regex("1\\d{10}"))) {
            json(exchange, 200, JSONObject().put("ok", false).put("message", "手机号格式不正确"))
        } else if (last != null && now - last.sentAt < CODE_LIFETIME_MS) {
            json(exchange, 200, JSONObject().put("ok", false).put("need_captcha", true))
        } else {
            val code = "%06d".format(random.nextInt(1_000_000))
            smsCodes[phone] = SmsCode(request.optString("device_id"), code, now)
            println("[SMS to $phone] 验证码 $code，10 分钟内有效")
            json(exchange, 200, JSONObject().put("ok", true))
        }
    }

    private fun phoneLogin(exchange: HttpExchange, request: JSONObject) {
        val phone = request.optString("phone_number")
        val sms = smsCodes[phone]
        val live = sms != null && !sms.used && sms.deviceId == request.optString("device_id") &&
            sms.code == request.optString("sms_code") && System.currentTimeMillis() - sms.sentAt < CODE_LIFETIME_MS
        if (!live) {
            json(exchange, 401, JSONObject().put("ok", false).put("message", "验证码错误或已过期"))
        } else if (agreementMissing(phone, request)) {
            json(exchange, 403, JSONObject().put("ok", false).put("code", "AGREEMENT_REQUIRED"))
        } else {
            sms!!.used = true
            startSession(exchange)
        }
    }

    /** agreeTerms:true records the agreement; without it, an account that has not agreed is refused. */
    private fun agreementMissing(account: String, request: JSONObject): Boolean {
        if (request.optBoolean("agreeTerms", false)) agreed[account] = true
        return agreed[account] != true
    }

    private fun startSession(exchange: HttpExchange) {
        exchange.responseHeaders.add("Set-Cookie", "session=${UUID.randomUUID()}; Path=/; Secure; HttpOnly")
        json(exchange, 200, JSONObject().put("ok", true))
    }

    private fun json(exchange: HttpExchange, status: Int, json: JSONObject) =
        send(exchange, status, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private val PASSWORD = "petshop".toCharArray()

        /** stubs/site.jks: the site's key and self-signed certificate (alias "site"). */
        fun keyStore(): KeyStore = KeyStore.getInstance("JKS").apply {
            File("stubs/site.jks").inputStream().use { load(it, PASSWORD) }
        }
        private const val CODE_LIFETIME_MS = 10 * 60 * 1000L
    }
}
