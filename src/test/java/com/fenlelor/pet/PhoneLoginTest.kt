package com.fenlelor.pet

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PetShopSite

@RunWith(AndroidJUnit4::class)
class PhoneLoginTest {
    @get:Rule(order = 0) val site = PetShopSite()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val phone = "13800138000"

    private fun sendCode(number: String): LoginActivity {
        val activity = launchLogin()
        compose.onNodeWithText("验证码登录").performClick()
        compose.onNodeWithText("手机号").performTextInput(number)
        compose.onNodeWithText("获取验证码").performClick()
        return activity
    }

    private fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun login(activity: LoginActivity, code: String) {
        compose.onNodeWithText("验证码").performTextInput(code)
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("登录").performClick()
        runLoginPage(activity)
    }

    @Test fun sendingACodeStartsTheCountdown() {
        sendCode(phone)
        waitForText("60 秒后重发")
        compose.onNodeWithText("60 秒后重发").assertIsNotEnabled()
        assertNotNull(site.sentCode(phone))
    }

    @Test fun malformedNumberShowsTheSiteMessage() {
        sendCode("12345")
        waitForText("手机号格式不正确")
    }

    @Test fun askingAgainAfterTheCountdownNeedsTheCaptcha() {
        sendCode(phone)
        waitForText("60 秒后重发")
        compose.mainClock.advanceTimeBy(61_000)
        compose.onNodeWithText("获取验证码").performClick()
        waitForText("当前环境需图形验证，请前往网页端完成登录")
    }

    @Test fun theSentCodeLogsInAndSavesThePhone() {
        val activity = sendCode(phone)
        waitForText("60 秒后重发")
        login(activity, site.sentCode(phone)!!)
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertEquals(phone, prefs.getString("account", ""))
        assertFalse(prefs.getBoolean("remember", true))
    }

    @Test fun wrongCodeShowsTheSiteMessage() {
        val activity = sendCode(phone)
        waitForText("60 秒后重发")
        login(activity, site.sentCode(phone) + "0")
        compose.onNodeWithText("验证码错误或已过期").assertExists()
    }
}
