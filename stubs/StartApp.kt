/*
 * The README's start command: Robolectric stands in for the Android host. It starts the stand-in
 * site, launches LoginActivity from the launcher intent and prints the texts that the login screen
 * shows. Not a test of the suite (surefire runs it only when asked for by name).
 */
package stubs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenlelor.pet.LoginActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule(order = 0) val site = PetShopSite()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        ActivityScenario.launch<LoginActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("== 登录页 ==")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("== 弹窗 ==\n" + shadowOf(it).title) }
    }
}
