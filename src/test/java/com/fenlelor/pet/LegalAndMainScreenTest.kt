package com.fenlelor.pet

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.PetShopSite

@RunWith(AndroidJUnit4::class)
class LegalAndMainScreenTest {
    @get:Rule(order = 0) val site = PetShopSite()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule val siteFolder = TemporaryFolder()

    private fun local(name: String) = File(app.filesDir, "legal/$name")

    @Test fun startCopiesTheDocumentsAndTheLinksOpenThem() {
        launchLogin()
        listOf("terms.html", "privacy.html", "aftersales.html", "about.html", "license.html", "beian.png").forEach {
            assertTrue(it, local(it).isFile)
        }
        compose.onNodeWithText("《用户协议》").performClick()
        val intent = nextStartedActivity()!!
        assertEquals("content://com.fenlelor.pet.fileprovider/legal/terms.html", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun termsLinkOpensTheSiteWhenTheCopyFailed() {
        local("terms.html").mkdirs()
        launchLogin()
        compose.onNodeWithText("《用户协议》").performClick()
        assertEquals("https://www.petshop.example/legal/terms.html", nextStartedActivity()!!.dataString)
    }

    @Test fun refreshTakesTheSiteTextWithLinksFixedAndKeepsTheCopyWhenTheSiteFails() {
        site.legalDir = siteFolder.root
        File(siteFolder.root, "terms.html").writeText(
            "<p>新版用户协议</p><a href=\"https://www.petshop.example/legal/license.html\">营业执照</a>")
        launchLogin()
        waitFor { local("terms.html").readText().contains("新版用户协议") }
        assertEquals("<p>新版用户协议</p><a href=\"license.html\">营业执照</a>", local("terms.html").readText())
        waitFor { site.requests.contains("GET /legal/about.html") }
        assertEquals(File("src/main/assets/legal/privacy.html").readText(), local("privacy.html").readText())
    }

    @Test fun loginOpensTheMainScreenOnTheSplashPage() {
        compose.logIn(launchLogin(), "alice", "alice123")
        val intent = nextStartedActivity()!!
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://www.petshop.example/home/Splash.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }
}
