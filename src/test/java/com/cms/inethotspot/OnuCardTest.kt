/*
 * Tests the dashboard's ONU card, shown once the local server is chosen, against stubs for the
 * router and the device-management server. A Wi-Fi change goes through an edit dialog and then a
 * confirmation dialog, and the test reads the device back with GenieAcsClient to check that the
 * value reached the server. Device lookup takes candidate identifiers in order; the last test
 * checks that the first match wins and that nested values are read.
 */
package com.cms.inethotspot

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.cms.inethotspot.data.GenieAcsClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The ONU card from GenieACS with "WiFi iNet" chosen, Wi-Fi changes and reboot.
@RunWith(RobolectricTestRunner::class)
class OnuCardTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Device id of the first test customer's ONU in the stub data, used to read it back and to
     * find the reboot task in the stub log.
     */
    private val budiOnu = "00259E-HG8245H-485754430A1B2C3D"

    @Before fun startStubs() { initWorkManager(); Stubs.routerOs(); Stubs.genieAcs() }
    @After fun stopStubs() = Stubs.stopAll()

    private fun loginLocal(user: String) {
        rule.onNodeWithText("WiFi iNet").performClick()
        rule.login(user)
        rule.waitForText("Halo, $user@isp.example")
    }

    /**
     * Shared flow for SSID and password: open the edit button by its label, replace the text
     * field, save, check the confirmation repeats the new value, confirm, and wait for the success
     * result.
     */
    private fun changeParam(button: String, value: String) {
        rule.waitForText("PERANGKAT ONU")
        // hasClickAction selects the button rather than a plain label with the same text.
        rule.onNode(hasText(button) and hasClickAction()).performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(value)
        rule.onNodeWithText("Simpan").performClick()
        rule.onNodeWithText("Nilai baru: $value").assertExists()
        rule.onNodeWithText("Konfirmasi").performClick()
        rule.waitForText("Sukses")
    }

    @Test
    fun onuCardShowsTheCustomersDevice() {
        loginLocal("budi")
        rule.waitForText("HG8245H")
        for (text in listOf("RX: -21.5 dBm", "iNet-Budi", "budi2024rumah", "3 perangkat")) rule.onNodeWithText(text).assertExists()
    }

    @Test
    fun onuCardWithoutDevice() {
        // another customer's device merely holding her name in a parameter other than the PPPoE username
        Stubs.genieAcs(Stubs.data("genieacs-data.json", "\"ModelName\": {\"_value\": \"HG8245H\"" to "\"ProvisioningCode\": {\"_value\": \"sari@isp.example\"}, \"ModelName\": {\"_value\": \"HG8245H\""))
        loginLocal("sari")
        rule.waitForText("Perangkat tidak ditemukan")
        rule.onNodeWithText("Perangkat tidak ditemukan untuk", substring = true).assertExists()
    }

    @Test
    fun changeSsidReachesGenieAcs() {
        loginLocal("budi")
        changeParam("SSID", "iNet-Budi-Baru")
        rule.onNodeWithText("SSID berhasil diubah").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("iNet-Budi-Baru").assertExists()
        // Reading back from the stub checks that the new SSID was stored and the password left
        // unchanged.
        val stored = GenieAcsClient("http://127.0.0.1:7557").getDeviceOnu(budiOnu)!!
        assertEquals("iNet-Budi-Baru", stored.ssid)
        assertEquals("budi2024rumah", stored.wifiPassword)
    }

    @Test
    fun changePasswordReachesGenieAcs() {
        loginLocal("budi")
        changeParam("Sandi", "rahasia-baru-1")
        rule.onNodeWithText("Kata sandi berhasil diubah").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("rahasia-baru-1").assertExists()
        assertEquals("rahasia-baru-1", GenieAcsClient("http://127.0.0.1:7557").getDeviceOnu(budiOnu)!!.wifiPassword)
    }

    @Test
    fun rebootIsSentAndRefusalSaysGagal() {
        loginLocal("budi")
        rule.waitForText("Reboot ONU")
        rule.onNodeWithText("Reboot ONU").performScrollTo().performClick()
        rule.onNodeWithText("Reboot").performClick()
        rule.waitForText("Reboot dikirim")
        rule.onNodeWithText("Sukses").assertExists()
        // The stub's log shows that a reboot task was sent for this device id.
        assertTrue(Stubs.log("genieacs_stub.py").contains("task reboot for $budiOnu"))
        rule.onNodeWithText("OK").performClick()

        // With only this stub stopped, the same flow must end in the failure dialog.
        Stubs.stop("genieacs_stub.py")
        rule.onNodeWithText("Reboot ONU").performScrollTo().performClick()
        rule.onNodeWithText("Reboot").performClick()
        rule.waitForText("Gagal")
        rule.onNodeWithText("Reboot gagal").assertExists()
    }

    // The identifiers are tried in the order given; the first that finds a device wins.
    @Test
    fun candidateOrderAndNestedValues() {
        loginLocal("budi")
        rule.waitForText("HG8245H")
        // Called directly on the UI thread with the other customer's identifier first; that device
        // is found first and replaces the one shown.
        rule.runOnUiThread { rule.viewModel.fetchONUDetail(listOf("andi@isp.example", "budi@isp.example")) }
        rule.waitForText("F670L")
        val onu = rule.viewModel.deviceOnu!!
        assertEquals("ZTEG-F670L-ZTEGC8A1B2C3", onu.deviceId)
        assertEquals(-19.8, onu.rxPower!!, 0.0)
        assertEquals("iNet-Andi", onu.ssid)
        assertEquals("andi5678", onu.wifiPassword)
        // no count parameter: the distinct MACs of the associated devices are counted
        assertEquals(2, onu.connectedClients)
    }
}
