package com.fenlelor.pet

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PetShopSite

@RunWith(AndroidJUnit4::class)
class AccountLoginTest {
    @get:Rule(order = 0) val site = PetShopSite()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun login(activity: LoginActivity) {
        compose.onNodeWithText("登录").performClick()
        runLoginPage(activity)
    }

    @Test fun startShowsTheSavedAccountWithItsPassword() {
        prefs.edit().putString("account", "alice").apply()
        saveCredential(prefs, "alice", "alice123")
        launchLogin()
        compose.onNodeWithText("账号").assertTextContains("alice")
        compose.onNodeWithText("密码").assertTextContains("\u2022".repeat(8))
        compose.onNodeWithText("记住密码").assertIsOn()
        compose.onNodeWithText("我已阅读并同意").assertDoesNotExist()
    }

    @Test fun rightPasswordSavesTheAccountAndOpensTheMainScreen() {
        val activity = launchLogin()
        compose.onNodeWithText("记住密码").performClick()
        compose.logIn(activity, "alice", "alice123")
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals("alice", prefs.getString("account", ""))
        assertEquals("alice123", getSavedPassword(prefs, "alice"))
        assertFalse(prefs.all.values.any { "alice123" in it.toString() })
        assertEquals(listOf("alice"), getAccountHistory(prefs))
    }

    @Test fun wrongPasswordShowsTheSiteMessage() {
        compose.logIn(launchLogin(), "alice", "wrong")
        compose.onNodeWithText("账号或密码错误").assertExists()
        assertEquals(null, nextStartedActivity())
    }

    @Test fun updatedTermsAskForAgreementBeforeLoggingIn() {
        val activity = launchLogin()
        compose.onNodeWithText("账号").performTextInput("bob")
        compose.onNodeWithText("密码").performTextInput("bob456")
        login(activity)
        compose.onNodeWithText("协议已更新，请勾选同意后重新登录").assertExists()
        compose.onNodeWithText("我已阅读并同意").performClick()
        login(activity)
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
    }

    @Test fun pickingAnAccountFromHistoryFillsItsPassword() {
        addAccountToHistory(prefs, "alice")
        addAccountToHistory(prefs, "bob")
        saveCredential(prefs, "bob", "bob456")
        prefs.edit().putString("account", "alice").apply()
        launchLogin()
        compose.onNodeWithText("账号").performClick()
        compose.onNodeWithText("bob").performClick()
        compose.onNodeWithText("账号").assertTextContains("bob")
        compose.onNodeWithText("密码").assertTextContains("\u2022".repeat(6))
        compose.onNodeWithText("记住密码").assertIsOn()
    }

    @Test fun siteLinkOpensTheBrowser() {
        launchLogin()
        compose.onNodeWithText("注册账号").performClick()
        assertEquals("https://www.petshop.example/user/Register.html", nextStartedActivity()!!.dataString)
    }
}
