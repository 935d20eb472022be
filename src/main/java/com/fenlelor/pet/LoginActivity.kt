/*
 * Runs the login screen and, alongside it, keeps local copies of the legal pages and offers app
 * updates. onCreate copies the bundled legal HTML and images into internal storage and exposes
 * FileProvider URIs for four of them. It then starts a background refresh of those pages, sets the
 * Compose login UI and triggers a version check, which onResume repeats under a 3-second debounce.
 * A newer remote version opens a three-button dialog; "auto update" checks the install permission,
 * downloads on a thread with a progress dialog, checks the file's package name and fires an
 * install intent with a manual-install fallback. The download dialog's views and the volatile
 * cancel flag are the state shared between the UI thread and the download thread.
 */
package com.fenlelor.pet

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LoginActivity : ComponentActivity() {

    /**
     * Keys of the private preferences file; KEY_ACCOUNT is read at start-up, and SKIP_VERSION_KEY
     * is written and cleared by the update dialog.
     */
    companion object {
        private const val TAG = "LoginActivity"
        private const val PREFS_NAME = "login_prefs"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_PASSWORD = "password"
        private const val KEY_REMEMBER = "remember"
        // 跳过版本记忆：记录用户点击「跳过此版本」的版本号，后续仅当远程版本号与之不同时再弹窗
        private const val SKIP_VERSION_KEY = "skip_version"
    }

    /**
     * Opened first thing in onCreate; the version-check coroutine and the dialog buttons read and
     * write it later, so every use must come after onCreate.
     */
    private lateinit var prefs: SharedPreferences
    // 最近一次版本检测时间戳（毫秒），用于防抖，避免 onResume 频繁触发
    private var lastVersionCheck: Long = 0L
    // 法律文档的本地 FileProvider URI（启动时从 APK assets 复制到内部存储），复制失败时为 null
    internal var legalTermsUri: String? = null
        /**
         * Set only by copyLegalAssets; other code in the module reads these and passes them to
         * openLegalUrl, where null means falling back to the web page.
         */
        private set
    internal var legalPrivacyUri: String? = null
        private set
    internal var legalAftersalesUri: String? = null
        private set
    internal var legalAboutUri: String? = null
        private set

    // APK 自动下载进度 Dialog
    private var downloadProgressDialog: AlertDialog? = null
    /**
     * Held only while the download dialog is open, so the download thread's runOnUiThread
     * callbacks can update it; dismissDownloadProgressDialog nulls them, and the safe calls then
     * turn late callbacks into no-ops.
     */
    private var downloadProgressBar: ProgressBar? = null
    private var downloadProgressText: TextView? = null
    /**
     * Written on the UI thread by the dialog's cancel button and read by the download thread on
     * every chunk, hence volatile; showDownloadProgressDialog resets it before each download.
     */
    @Volatile private var updateDownloadCancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 把 APK assets/legal/ 下的法律文档复制到内部存储，生成本地 URI。
        copyLegalAssets()
        // Runs after the synchronous copy, so the refresh has a local file to fall back on when
        // the site cannot be reached.
        refreshLegalFiles()

        val savedAccount = prefs.getString(KEY_ACCOUNT, "") ?: ""
        val savedPassword = getSavedPassword(prefs, savedAccount)
        // The remember switch starts on only when getSavedPassword returns a non-empty string.
        val rememberAccount = savedPassword.isNotEmpty()

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = ThemeColor)) {
                LoginScreen(
                    savedAccount,
                    savedPassword,
                    rememberAccount,
                    { startMainActivity() },
                    { url ->
                        // 用系统浏览器打开链接
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                )
            }
        }

        // 登录前检查版本
        checkAppVersion()
    }

    /**
     * onResume 时再次检测版本（受 3 秒防抖限制）
     */
    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, inside the debounce window, so the first launch
        // sends only one request; later returns to this screen check again.
        checkAppVersion()
    }

    /**
     * 从 APK assets/legal/ 把全部法律文档 + 图片素材复制到 filesDir/legal/，
     * 并为条款、隐私、售后、关于四个 HTML 文档生成 FileProvider URI。
     */
    private fun copyLegalAssets() {
        val outDir = File(filesDir, "legal")
        if (!outDir.exists()) outDir.mkdirs()

        val prefix = "legal/"
        // copyAsset returns null on failure, so a missing asset leaves the matching URI null
        // instead of stopping the remaining copies.
        val terms = copyAsset(prefix + "terms.html", File(outDir, "terms.html"))
        val privacy = copyAsset(prefix + "privacy.html", File(outDir, "privacy.html"))
        val aftersales = copyAsset(prefix + "aftersales.html", File(outDir, "aftersales.html"))
        val about = copyAsset(prefix + "about.html", File(outDir, "about.html"))
        // license.html and the images get no URI; they are copied so that links inside the four
        // pages can resolve beside them.
        copyAsset(prefix + "license.html", File(outDir, "license.html"))

        // 图片素材
        listOf("viewPdf.jpg", "beian.png", "filing.png", "license.png").forEach { img ->
            copyAsset(prefix + img, File(outDir, img))
        }

        // The same provider authority is used later by installApkWithFallback for the downloaded
        // APK.
        legalTermsUri = terms?.let {
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", it).toString()
        }
        legalPrivacyUri = privacy?.let {
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", it).toString()
        }
        legalAftersalesUri = aftersales?.let {
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", it).toString()
        }
        legalAboutUri = about?.let {
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", it).toString()
        }
    }

    /**
     * 后台用站点的最新文本刷新四份本地协议；站点不可用时沿用本地副本。站点指向其 legal 目录的绝对链接
     * 改为指向副本旁的文件（图片、license.html）。
     */
    private fun refreshLegalFiles() {
        val outDir = File(filesDir, "legal")
        // Each file is handled inside its own try, so one failure is logged and the others still
        // refresh; this scope is not tied to the activity's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            listOf("terms.html", "privacy.html", "aftersales.html", "about.html").forEach { name ->
                try {
                    val localFile = File(outDir, name)
                    // A thrown fetch and a null result both fall back to the current local copy,
                    // which is then written back after the same rewrite, so a failed refresh
                    // leaves the content as it was.
                    val text = try { fetchLegalText("legal/$name") } catch (e: Exception) { null }
                        ?: readLegalFile(localFile)
                    // Stripping the site's absolute legal-folder prefix turns those links into
                    // bare file names, which resolve beside the copy in filesDir/legal.
                    writeLegalFile(localFile, text.replace("https://www.petshop.example/legal/", ""))
                } catch (e: Exception) {
                    Log.w(TAG, "刷新 $name 失败", e)
                }
            }
        }
    }

    /**
     * Creates missing parent folders, overwrites the target on every launch and returns it; if the
     * asset is absent or the write fails, it logs and returns null.
     */
    private fun copyAsset(assetPath: String, target: File): File? = try {
        target.parentFile?.mkdirs()
        assets.open(assetPath).use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        target
    } catch (e: Exception) {
        Log.w(TAG, "复制 $assetPath 失败", e)
        null
    }

    /**
     * 统一的打开法律文档入口：有本地 URI 走本地，没有降级到网络。
     */
    internal fun openLegalUrl(localUri: String?, serverPath: String) {
        // A local content URI wins; otherwise serverPath is appended to the site root.
        val url = localUri ?: "https://www.petshop.example/$serverPath"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The read grant lets the viewer app open the FileProvider content URI; a web address
        // needs none.
        if (localUri != null) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    /**
     * 检查远程版本更新 —— 发现新版本时弹更新提示（GET /api/app/version）
     *
     * 防抖：3 秒内不重复检测，避免 onCreate 与 onResume 重复触发。
     *
     * 调用走 IO 线程避免 NetworkOnMainThreadException。
     */
    private fun checkAppVersion() {
        val now = System.currentTimeMillis()
        // Example: a check at t = 10 000 ms stores that time; an onResume at 10 200 ms sees 200 <
        // 3000 and returns, while one at 13 500 ms goes ahead. The time is stored before the
        // request, so failed checks also count.
        if (now - lastVersionCheck < 3000) return  // 3 秒防抖
        lastVersionCheck = now

        // Network I/O runs on the IO dispatcher; the coroutine is not cancelled when the activity
        // goes away.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("https://www.petshop.example/api/app/version")
                val connection = url.openConnection() as HttpsURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val code = connection.responseCode
                // Any status other than 200 ends the check silently.
                if (code != HttpsURLConnection.HTTP_OK) {
                    connection.disconnect()
                    return@launch
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()

                val json = JSONObject(body)
                // Accepts either versionName or version; a missing or blank value ends the check.
                val remoteVersion = (json.optString("versionName", "")
                    .ifEmpty { json.optString("version", "") }).trim()
                if (remoteVersion.isEmpty()) return@launch

                val remote = versionToInt(remoteVersion)
                // The installed version is a literal here and in the dialog message below.
                // Example: a remote "2.31" gives 2_0031_0000_0000, which exceeds 2_0030_0000_0000
                // and leads on to the dialog.
                val local = versionToInt("2.30.0")
                if (remote > local) {
                    // 检查用户是否之前点过「跳过此版本」
                    val skippedVersion = prefs.getString(SKIP_VERSION_KEY, "") ?: ""
                    // Only an exact string match suppresses the dialog, so a later release with a
                    // different number prompts again.
                    if (skippedVersion == remoteVersion) return@launch

                    val apkUrl = json.optString("apkUrl", "").trim().ifEmpty {
                        // 后端未返回 apkUrl 时的后备地址
                        "https://www.petshop.example/apk/pet_v${remoteVersion}.apk"
                    }
                    // The dialog has to be built and shown on the main thread.
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(remoteVersion, "当前版本 v2.30.0，建议更新", apkUrl)
                    }
                }
            } catch (e: Exception) {
                // 网络错误不阻塞登录流程，仅记录日志
                Log.e(TAG, "版本检查失败", e)
            }
        }
    }

    /** 将 "2.0.5" 按段转为可比较的数值，非数字字符忽略 */
    private fun versionToInt(version: String): Long {
        // Each of the first four digit runs takes four decimal places, so "2.0.5" becomes
        // 2_0000_0005_0000 and "3.0" outranks "2.30.0". A string with no digits gives 0, which is
        // never newer.
        val digits = version.split(Regex("\\D+")).filter { it.isNotEmpty() }
        return (0 until 4).fold(0L) { acc, i -> acc * 10000 + (digits.getOrNull(i)?.toLongOrNull() ?: 0L) }
    }

    /**
     * 显示更新提示 Dialog —— 支持「跳过此版本 / 自动更新 / 下载更新」3 按钮
     *
     * @param versionName 新版本号
     * @param updateLog 更新日志
     * @param apkUrl 自动下载时使用的 APK 地址（来自后端 apkUrl）
     */
    private fun showUpdateDialog(versionName: String, updateLog: String, apkUrl: String) {
        // The check can finish after login has already finished this activity; in that case
        // nothing is shown.
        if (isFinishing) return

        // Not cancelable, so back or outside taps cannot close it. Only the neutral button stores
        // the shown version as skipped; both update buttons clear any earlier skip.
        val dialog = AlertDialog.Builder(this)
            .setTitle("发现新版本 v$versionName")
            .setMessage(updateLog)
            .setCancelable(false)
            .setNeutralButton("跳过此版本") { dialogInterface, _ ->
                prefs.edit().putString(SKIP_VERSION_KEY, versionName).apply()
                dialogInterface.dismiss()
            }
            .setNegativeButton("自动更新") { _, _ ->
                prefs.edit().remove(SKIP_VERSION_KEY).apply()
                startAutoUpdate(apkUrl)
            }
            .setPositiveButton("下载更新") { _, _ ->
                prefs.edit().remove(SKIP_VERSION_KEY).apply()
                openDownloadPage()
            }
            .create()

        dialog.show()
        // Styling comes after show() because the window layout, title view and buttons exist only
        // once the dialog has been shown.
        styleDialog(dialog)
    }

    /** 统一 dialog 样式：白底 16 圆角 + 82% 屏宽，标题与按钮使用 ButtonColor */
    private fun styleDialog(dialog: AlertDialog) {
        val color = ButtonColor.toArgb()
        dialog.window?.apply {
            setBackgroundDrawable(GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // 16 dp converted to pixels, for example 48 px at density 3.
                cornerRadius = 16 * resources.displayMetrics.density
                setColor(Color.WHITE)
            })
        }
        try {
            // Example: a 1080-pixel-wide screen gives 885 pixels, since 885.6 is truncated.
            dialog.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.82f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } catch (_: Exception) { /* 忽略 */ }

        // The platform's title view is looked up by its id name; 0 means it was not found, and the
        // title keeps its default colour.
        val titleId = resources.getIdentifier("alertTitle", "id", "android")
        if (titleId != 0) {
            try {
                dialog.findViewById<TextView>(titleId)?.setTextColor(color)
            } catch (_: Exception) { /* 忽略 */ }
        }

        // getButton returns null for a button the dialog lacks, so dialogs with only one or two
        // buttons are styled without error.
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL).forEach { btnId ->
            try {
                dialog.getButton(btnId)?.setTextColor(color)
            } catch (_: Exception) { /* 忽略 */ }
        }
    }

    /** 「下载更新」 —— 通过系统浏览器打开下载页面 */
    private fun openDownloadPage() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.petshop.example/download/AppDownload.html"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "打开下载页失败: ${e.message}")
        }
    }

    /**
     * 「自动更新」—— 检查安装未知应用权限后再下载
     */
    private fun startAutoUpdate(apkUrl: String) {
        // Without the install-unknown-apps permission, nothing is downloaded and the user is sent
        // to this app's settings page. Returning from there runs onResume, whose version check can
        // show the update dialog again.
        if (!packageManager.canRequestPackageInstalls()) {
            val dialog = AlertDialog.Builder(this)
                .setTitle("需要安装权限")
                .setMessage("请允许「安装未知应用」权限以完成自动更新")
                .setPositiveButton("去设置") { _, _ ->
                    try {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        )
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "打开安装权限设置失败: ${e.message}")
                    }
                }
                .setNegativeButton("取消", null)
                .create()
            dialog.show()
            styleDialog(dialog)
            return
        }
        downloadApkWithProgress(apkUrl)
    }

    /**
     * 后台下载 APK 并显示横向进度条，下载完成后尝试安装
     */
    private fun downloadApkWithProgress(apkUrl: String) {
        // The dialog, and with it the reset of the cancel flag, comes before the thread starts, so
        // the first loop pass sees a fresh flag.
        showDownloadProgressDialog()

        // 使用后端返回的 apkUrl；若为相对路径则拼接域名
        val fullUrl = if (apkUrl.startsWith("/")) {
            "https://www.petshop.example" + apkUrl
        } else apkUrl

        // A plain thread does the blocking download; every UI change goes back through
        // runOnUiThread.
        Thread {
            var localFile: File? = null
            var connection: HttpURLConnection? = null
            var inputStream: BufferedInputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                val updateDir = File(filesDir, "apk")
                if (!updateDir.exists()) updateDir.mkdirs()
                // Always the same file name, so each download overwrites the previous one.
                localFile = File(updateDir, "pet_update.apk")

                val url = URL(fullUrl)
                // Only https is accepted; any other scheme ends in the catch block and the failure
                // toast.
                if (!url.protocol.equals("https", ignoreCase = true)) {
                    throw IOException("unsupported scheme: ${url.protocol}")
                }
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.setRequestProperty(
                    "Accept",
                    "application/vnd.android.package-archive,*/*"
                )

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect()
                    throw IOException("HTTP ${connection.responseCode}")
                }

                // contentLength is -1 when the server sends no length, which switches the loop to
                // megabyte text instead of a percentage.
                val totalSize = connection.contentLength
                inputStream = BufferedInputStream(connection.inputStream)
                outputStream = FileOutputStream(localFile)

                val buffer = ByteArray(8192)
                var downloaded = 0L
                var bytesRead: Int
                var lastProgress = -1

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    // Cancellation is noticed only after a read returns, so it can lag by one
                    // chunk or one read timeout; the partial file is removed, and the dialog is
                    // already gone.
                    if (updateDownloadCancelled) {
                        outputStream.close()
                        inputStream.close()
                        connection.disconnect()
                        localFile.delete()
                        return@Thread
                    }

                    outputStream.write(buffer, 0, bytesRead)
                    downloaded += bytesRead

                    if (totalSize > 0) {
                        // Example: 5 000 000 of 20 000 000 bytes gives 25. Only changes in the
                        // whole percentage are posted, so there are at most 101 UI updates.
                        val progress = ((downloaded * 100) / totalSize).toInt()
                        if (progress != lastProgress) {
                            lastProgress = progress
                            runOnUiThread { updateDownloadProgress(progress) }
                        }
                    } else {
                        // Integer division: below 1 MB this shows 0 MB, and the text is posted
                        // after every chunk.
                        runOnUiThread { updateDownloadProgressText("已下载 ${downloaded / 1024 / 1024} MB") }
                    }
                }

                outputStream.close()
                inputStream.close()
                connection.disconnect()

                // 仅安装本应用的更新包（同包名更新由系统校验签名一致）
                val archiveInfo = packageManager.getPackageArchiveInfo(localFile.absolutePath, 0)
                if (archiveInfo?.packageName != packageName) {
                    throw IOException("package mismatch: ${archiveInfo?.packageName}")
                }

                // Copied into a val because the UI lambda should not capture the changing var.
                val installFile = localFile
                runOnUiThread {
                    dismissDownloadProgressDialog()
                    installApkWithFallback(installFile)
                }
            } catch (e: Exception) {
                Log.e(TAG, "自动更新下载失败: ${e.message}")
                // Streams may already be closed or may never have been opened; errors while
                // closing are ignored so the file delete and the toast still happen.
                try { outputStream?.close(); inputStream?.close(); connection?.disconnect() } catch (_: Exception) {}
                try { localFile?.delete() } catch (_: Exception) {}
                runOnUiThread {
                    dismissDownloadProgressDialog()
                    Toast.makeText(this@LoginActivity, "下载失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /** 显示下载进度 Dialog，「取消」会中止下载 */
    private fun showDownloadProgressDialog() {
        updateDownloadCancelled = false

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (24 * resources.displayMetrics.density).toInt(),
                (20 * resources.displayMetrics.density).toInt(),
                (24 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
            )
        }

        // The horizontal style gives a determinate 0–100 bar; it stays at its last value while
        // only the text changes for downloads of unknown size.
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(ThemeColor.toArgb())
        }

        val progressText = TextView(this).apply {
            setTextColor(ThemeColor.toArgb())
            textSize = 13f
            text = "正在下载更新 0%"
        }

        container.addView(progressBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        container.addView(progressText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = (12 * resources.displayMetrics.density).toInt()
        })

        // Stored so that updateDownloadProgress can reach these views from later callbacks.
        downloadProgressBar = progressBar
        downloadProgressText = progressText

        val dialog = AlertDialog.Builder(this)
            .setTitle("正在下载更新")
            .setView(container)
            .setCancelable(false)
            .setNegativeButton("取消") { _, _ ->
                updateDownloadCancelled = true
                // Only sets the flag; the download thread does the cleanup after its next read.
                dismissDownloadProgressDialog()
            }
            .create()

        dialog.show()
        styleDialog(dialog)
        downloadProgressDialog = dialog
    }

    private fun updateDownloadProgress(progress: Int) {
        downloadProgressBar?.progress = progress
        downloadProgressText?.text = "正在下载更新 $progress%"
    }

    private fun updateDownloadProgressText(text: String) {
        downloadProgressText?.text = text
    }

    private fun dismissDownloadProgressDialog() {
        // Dismissing can throw if the window is already gone, for example after the activity has
        // finished; the fields are cleared regardless.
        try { downloadProgressDialog?.dismiss() } catch (_: Exception) {}
        downloadProgressDialog = null
        downloadProgressBar = null
        downloadProgressText = null
    }

    /**
     * 安装 APK，失败时弹窗提示手动安装
     */
    private fun installApkWithFallback(apkFile: File) {
        // The file may have been removed between the download and this call.
        if (!apkFile.exists()) {
            Toast.makeText(this, "更新文件不存在", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The installer reads the APK through the content URI, so it needs the read grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                apkFile
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")

            // 检查是否有安装器可以处理这个 Intent
            if (intent.resolveActivity(packageManager) == null) {
                // Throwing here sends the no-installer case into the same fallback dialog as a
                // FileProvider error.
                throw Exception("no installer")
            }

            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "自动安装失败: ${e.message}")
            showInstallFallbackDialog(apkFile)
        }
    }

    /**
     * 自动安装失败时弹窗提示手动安装
     */
    private fun showInstallFallbackDialog(apkFile: File) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("自动安装失败")
            .setMessage(
                "系统未能自动打开安装界面。\n\n" +
                        "APK 已下载到：\n${apkFile.absolutePath}\n\n" +
                        "请打开文件管理器手动点击安装。"
            )
            .setPositiveButton("打开文件管理器") { _, _ ->
                openDownloadDir()
            }
            .setNegativeButton("取消", null)
            .create()
        dialog.show()
        styleDialog(dialog)
    }

    /**
     * 打开文件管理器的 Download 目录
     */
    private fun openDownloadDir() {
        try {
            // Builds a document URI for the Download folder of primary shared storage in the
            // system's external-storage documents provider.
            val uri = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                "primary:Download"
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "vnd.android.document/directory")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                // fallback: 打开系统存储设置
                val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e2: Exception) {
                // Last resort when neither screen can be opened.
                Toast.makeText(this, "请手动打开文件管理器，APK 位于 Download 目录", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes this login screen from the back stack, and finish() ends it as
        // well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("initialUrl", "https://www.petshop.example/home/Splash.html")
        startActivity(intent)
        finish()
    }
}
