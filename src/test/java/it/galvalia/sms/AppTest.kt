package it.galvalia.sms

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import it.galvalia.sms.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class AppTest : HostedTest() {
    @get:Rule
    val ui = createEmptyComposeRule()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitForText(text: String) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun scan(qr: String?): Unit = try {
        if (qr == null) System.clearProperty("astra.qr") else System.setProperty("astra.qr", qr)
        ui.onNodeWithText("Scansiona il QR").performClick()
        ui.waitForIdle()
    } finally {
        System.clearProperty("astra.qr")
    }

    @Test
    fun opensOnPairingScreenWhenNotPaired() {
        launch()
        ui.onNode(hasSetTextAction()).assertExists()
        ui.onNodeWithText("Abbina").assertExists()
    }

    @Test
    fun typedCodePairsAndStartsTheService() {
        launch()
        ui.onNode(hasSetTextAction()).performTextInput("zz9")
        ui.onNodeWithText("Abbina").performClick()
        waitForText("Codice non valido o già usato")
        assertFalse(Store.isPaired(ctx))

        ui.onNode(hasSetTextAction()).performTextReplacement(CODE.lowercase())
        ui.onNodeWithText("Abbina").performClick()
        waitForText("Account di prova")
        assertEquals(Api.DEFAULT_URL, Store.baseUrl(ctx))
        Host.runServices()
        waitFor { server.heartbeats.isNotEmpty() }
    }

    @Test
    fun scannedQrPairs() {
        launch()
        scan(null)
        waitForText("Lettore QR non disponibile")
        scan("""{"url":"https://evil.example/functions/v1/smsgw-device","code":"$CODE"}""")
        waitForText("QR non valido")
        scan("""{"url":"https://gateway.example/functions/v1/smsgw-device","code":"$CODE"}""")
        waitForText("Account di prova")
        assertEquals("https://gateway.example/functions/v1/smsgw-device", Store.baseUrl(ctx))
    }

    @Test
    fun statusScreenSwitchesSimOnServer() {
        pair()
        launch()
        waitForText("SIM 1 · Operatore di prova")
        ui.onNodeWithText("+393330000001", substring = true).assertExists()
        ui.onNode(isToggleable()).assertIsOn().performClick()
        ui.waitUntil(10_000) { Store.simStates(ctx).singleOrNull()?.enabled == false }
        ui.onNode(isToggleable()).assertIsOff()

        Api(Store.baseUrl(ctx)!!, Store.token(ctx)).unpair()
        ui.onNode(isToggleable()).performClick()
        waitForText("Scelta delle SIM")
        ui.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun unpairTakesTwoTaps() {
        pair()
        launch()
        ui.onNodeWithText("Scollega il telefono").performScrollTo().performClick()
        assertTrue(Store.isPaired(ctx))
        ui.onNodeWithText("Tocca di nuovo per scollegare").performScrollTo().performClick()
        waitForText("Codice di abbinamento")
        assertFalse(Store.isPaired(ctx))
    }
}
