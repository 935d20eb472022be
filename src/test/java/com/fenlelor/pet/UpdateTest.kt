package com.fenlelor.pet

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.PetShopSite

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val site = PetShopSite(versionName = "2.31.0")

    private val apkFile get() = File(app.filesDir, "apk/pet_update.apk")

    /** Launches: the version check's dialog, or null when none shows within 3 s (10 s when one is expected). */
    private fun launchAndCheck(expected: Boolean = true): AlertDialog? {
        ShadowAlertDialog.reset()
        launchLogin()
        val end = System.currentTimeMillis() + if (expected) 10_000 else 3000
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null || System.currentTimeMillis() > end }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        waitFor { true }
    }

    private fun autoUpdate(canInstall: Boolean = true) {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        launchAndCheck()!!.click(DialogInterface.BUTTON_NEGATIVE)
    }

    @Test fun newerVersionPromptsOnceWithThreeChoices() {
        val dialog = launchAndCheck()!!
        assertEquals("发现新版本 v2.31.0", shadowOf(dialog).title)
        assertEquals(listOf("跳过此版本", "自动更新", "下载更新"),
            listOf(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)
                .map { dialog.getButton(it).text.toString() })
        assertEquals(1, site.requests.count { it == "GET /api/app/version" })
    }

    @Test fun sameVersionOrSkippedVersionDoesNotPrompt() {
        site.versionName = "2.30.0"
        assertNull(launchAndCheck(expected = false))
        site.versionName = "2.31.0"
        launchAndCheck()!!.click(DialogInterface.BUTTON_NEUTRAL)
        assertNull(launchAndCheck(expected = false))
        site.versionName = "2.32.0"
        assertEquals("发现新版本 v2.32.0", shadowOf(launchAndCheck()!!).title)
        site.versionName = "3.0"
        assertEquals("发现新版本 v3.0", shadowOf(launchAndCheck()!!).title)
    }

    @Test fun downloadPageOpensInTheBrowser() {
        launchAndCheck()!!.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://www.petshop.example/download/AppDownload.html", nextStartedActivity()!!.dataString)
    }

    @Test fun autoUpdateWithoutPermissionLeadsToSettings() {
        autoUpdate(canInstall = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("需要安装权限", shadowOf(dialog).title)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        val intent = nextStartedActivity()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.fenlelor.pet", intent.dataString)
    }

    @Test fun autoUpdateDownloadsAndInstallsThisAppsApk() {
        val installer = ComponentName("com.android.packageinstaller", "InstallStart")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/vnd.android.package-archive")
        })
        autoUpdate()
        var intent: Intent? = null
        waitFor { nextStartedActivity()?.also { intent = it } != null }
        assertEquals("content://com.fenlelor.pet.fileprovider/apk/pet_update.apk", intent!!.dataString)
        assertEquals(File("target/app.apk").length(), apkFile.length())
    }

    @Test fun withoutAnInstallerTheFallbackOpensTheDownloadFolder() {
        autoUpdate()
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "自动安装失败" }
        ShadowAlertDialog.getLatestAlertDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload",
            nextStartedActivity()!!.dataString)
    }

    @Test fun failedOrCancelledDownloadsLeaveNoFile() {
        site.apk = File("/usr/share/android-framework-res/framework-res.apk")
        autoUpdate()
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("正在下载更新", shadowOf(progress).title)
        progress.click(DialogInterface.BUTTON_NEGATIVE)
        Thread.sleep(500)
        waitFor { true }
        assertFalse(apkFile.exists())
        assertNull(ShadowToast.getTextOfLatestToast())
        // Another package's APK (still set), an HTTP error, a non-https address.
        val failures = listOf<() -> Unit>(
            { },
            { site.apk = File("target/no-such.apk") },
            { site.apkUrl = "http://www.petshop.example/apk/app.apk" })
        failures.forEach { fail ->
            fail()
            ShadowToast.reset()
            autoUpdate()
            waitFor { ShadowToast.getTextOfLatestToast() == "下载失败，请重试" }
            assertFalse(apkFile.exists())
        }
    }
}
