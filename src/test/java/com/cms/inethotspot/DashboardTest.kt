/*
 * Drives the dashboard through MainActivity under Robolectric against a router stub, logging in
 * through the real login screen in every test. Shared helpers (rule.login, waitForText,
 * rule.viewModel, Stubs) type the username, wait for text and reach the view model, and every test
 * starts WorkManager first and stops every stub afterwards. Dates in the stub data are swapped by
 * text replacement, so expiry badges are checked relative to today.
 */
package com.cms.inethotspot

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cms.inethotspot.ui.MainViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Profile card, usage stats, billing, logout, inactivity logout.
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before fun startWorkManager() = initWorkManager()
    @After fun stopStubs() = Stubs.stopAll()

    /**
     * Starts the router stub before logging in and waits for the greeting, so later assertions run
     * on the dashboard; data replaces the default stub data.
     */
    private fun loginAs(user: String, data: java.io.File? = null) {
        Stubs.routerOs(data)
        rule.login(user)
        rule.waitForText("Halo, $user@isp.example")
    }

    /**
     * Reflection on the view model's private last-activity timestamp lets the tests age the
     * session without waiting minutes of real time.
     */
    private val lastActivity = MainViewModel::class.java.getDeclaredField("lastActivityTime").apply { isAccessible = true }

    @Test
    fun profileCardShowsOnlineAndExpiry() {
        loginAs("budi")
        rule.waitForText("ONLINE")
        rule.onNodeWithText("jan/31/2099").assertExists()
        rule.onNodeWithText("EXPIRED").assertDoesNotExist()
    }

    @Test
    fun profileCardBadges() {
        // Writes the date two days ahead the way the stub data writes dates: lowercase English
        // short month, day and year separated by slashes.
        val inTwoDays = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH)).lowercase()
        loginAs("andi", Stubs.data("routeros-data.json", "jan/19/2099" to inTwoDays))
        rule.waitForText("H-2")
        rule.onNodeWithText("BAYAR").assertExists()
        // Clearing the customer directly takes the same path as logout: the dashboard's effect
        // keyed on the customer returns to the login screen.
        rule.runOnUiThread { rule.viewModel.loggedInCustomer = null }
        rule.waitForText("MASUK")
        rule.onNodeWithText("Username PPPoE").assertExists()

        // Clears the username left in the field by the first login before logging in again.
        rule.viewModel.pppoeUser = ""
        rule.login("sari")
        rule.waitForText("OFFLINE")
        rule.onNodeWithText("EXPIRED").assertExists()
        rule.onNodeWithText("Masa aktif habis!", substring = true).assertExists()
        rule.onNodeWithText("H-", substring = true).assertDoesNotExist()
    }

    @Test
    fun usageStatsComeFromTheRouter() {
        loginAs("budi")
        rule.waitForText("23.5 GB")
        rule.onNodeWithText("1.6 GB").assertExists()
        rule.onNodeWithText("2d03:14:09").assertExists()
    }

    @Test
    fun billingDialogOpensAndCloses() {
        loginAs("budi")
        rule.onNodeWithText("Rp 150.000").performScrollTo().performClick()
        rule.onNodeWithText("Detail Tagihan").assertExists()
        rule.onNodeWithText("Pelanggan: budi@isp.example").assertExists()
        rule.onNodeWithText("Tagihan berikutnya: feb/01/2099").assertExists()
        rule.onNodeWithText("Tutup").performClick()
        rule.onNodeWithText("Detail Tagihan").assertDoesNotExist()
        rule.onNodeWithText("Rp 150.000").performScrollTo().performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Detail Tagihan").assertDoesNotExist()
    }

    @Test
    fun logoutAfterConfirmOnly() {
        loginAs("budi")
        rule.onNodeWithContentDescription("Keluar").performClick()
        rule.onNodeWithText("Konfirmasi Keluar").assertExists()
        rule.onNodeWithText("Batal").performClick()
        rule.onNodeWithText("Konfirmasi Keluar").assertDoesNotExist()
        rule.onNodeWithText("Halo, budi@isp.example").assertExists()

        rule.onNodeWithContentDescription("Keluar").performClick()
        rule.onNodeWithText("Ya, Keluar").performClick()
        rule.waitForText("MASUK")
        assertNull(rule.viewModel.loggedInCustomer)
    }

    @Test
    fun inactivityLogsOutAndTouchResetsTheTimer() {
        loginAs("budi")
        val vm = rule.viewModel
        // A minute-old timestamp; the click below must move it forward, which shows the
        // Initial-pass touch handler resets the timer without eating the click.
        val stale = System.currentTimeMillis() - 60_000
        lastActivity.setLong(vm, stale)
        rule.onNodeWithText("Statistik Penggunaan").performClick()
        assertTrue(lastActivity.getLong(vm) > stale)

        // Just over five minutes idle; the view model's own inactivity check must log out within
        // the 20 s the wait allows.
        lastActivity.setLong(vm, System.currentTimeMillis() - 301_000)
        rule.waitForText("MASUK", timeoutMs = 20_000)
        assertNull(vm.loggedInCustomer)
    }
}
