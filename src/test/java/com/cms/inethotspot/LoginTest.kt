/*
 * Covers the login screen against the router stub: what launch shows, how the server chips change
 * the view model's host and port, the server test, the three login errors and the demo account.
 * Each test starts with the default stub running and replaces it or stops it to get a refused API
 * user or a server that is down.
 */
package com.cms.inethotspot

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Launch, server choice, server test, customer login, demo login.
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before every test, so a fresh default stub is up unless a test stops it.
     */
    @Before fun startRouter() { initWorkManager(); Stubs.routerOs() }
    @After fun stopStubs() = Stubs.stopAll()

    // a router whose API user has another password
    private fun refusingRouter() = Stubs.data("routeros-data.json", "\"MIKROTIK_PASSWORD\"" to "\"lain\"")

    @Test
    fun launchShowsLoginScreen() {
        for (text in listOf("iNet Hotspot", "Pilih Server", "3G/4G", "WiFi iNet", "Tes Server", "Username PPPoE", "MASUK")) {
            rule.onNodeWithText(text).assertIsDisplayed()
        }
    }

    @Test
    fun chosenServerIsUsed() {
        rule.onNodeWithText("WiFi iNet").performClick()
        assertTrue(rule.viewModel.useLocalServer)
        assertEquals(8728, rule.viewModel.mikrotikPort)
        assertEquals("127.0.0.1", rule.viewModel.mikrotikHost)
        rule.onNodeWithText("3G/4G").performClick()
        assertEquals(1212, rule.viewModel.mikrotikPort)
        assertNull(rule.viewModel.deviceOnu)
    }

    @Test
    fun testServerGivesOkThenFailWhenRefusedOrDown() {
        rule.onNodeWithText("Tes Server").performClick()
        rule.waitForText("OK")
        // Same stub with the API password changed in its data, so the connection succeeds but the
        // login is refused.
        Stubs.routerOs(refusingRouter())
        rule.onNodeWithText("Tes Server").performClick()
        rule.waitForText("FAIL")
        Stubs.stopAll()
        rule.onNodeWithText("Tes Server").performClick()
        // With no server the test can take until a connection timeout, so the wait is on the
        // testing flag; the text alone would still show the previous FAIL.
        rule.waitUntil(15_000) { !rule.viewModel.isTestingServer }
        rule.onNodeWithText("FAIL").assertExists()
    }

    @Test
    fun customerLoginOpensDashboard() {
        rule.login("budi")
        rule.waitForText("Halo, budi@isp.example")
        rule.onNodeWithText("jan/31/2099").assertExists()
    }

    @Test
    fun customerLoginErrors() {
        // An unknown user, a refused router login and no server each give a different message, and
        // only the last also sets the server-down banner.
        rule.login("nobody")
        rule.waitForText("Akun nobody@isp.example tidak ditemukan.")
        Stubs.routerOs(refusingRouter())
        rule.onNodeWithText("MASUK").performClick()
        rule.waitForText("Gagal login ke sistem MikroTik.")
        Stubs.stopAll()
        rule.onNodeWithText("MASUK").performClick()
        rule.waitForText("Koneksi ke server gagal. Layanan sedang gangguan.")
        rule.onNodeWithText("Server sedang gangguan").assertExists()
        assertNull(rule.viewModel.loggedInCustomer)
    }

    @Test
    fun demoLoginNeedsNoServer() {
        // The demo user logs in with every stub stopped and still gets fixed data, including the
        // expired badge and a usage figure.
        Stubs.stopAll()
        rule.login("tester")
        rule.waitForText("Halo, tester@isp.example")
        rule.onNodeWithText("EXPIRED").assertExists()
        rule.onNodeWithText("23.5 GB").assertExists()
    }
}
