/*
 * Tests view model rules without any UI: the due indicator computed from expirationDate, the date
 * spellings that are accepted, and formatBytes. One view model is shared by the helper, which sets
 * the date, recomputes the indicator and returns the day count with the status string.
 */
package com.cms.inethotspot

import com.cms.inethotspot.ui.MainViewModel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the dashboard rests on: due status, the expiry date formats, byte formatting.
@RunWith(RobolectricTestRunner::class)
class MainViewModelRulesTest {
    private val vm = MainViewModel()

    private fun due(text: String?): Pair<Int?, String> {
        vm.expirationDate = text
        vm.updateDueIndicator()
        return vm.daysUntilDue to vm.dueStatus
    }

    @Test
    fun dueStatusFromExpiryDate() {
        val today = LocalDate.now()
        // Two days left is a warning and three is ok, any past date is expired, and text that is
        // not a date or null gives no day count with status ok.
        assertEquals(-1 to "expired", due(today.minusDays(1).toString()))
        assertEquals(2 to "warning", due(today.plusDays(2).toString()))
        assertEquals(3 to "ok", due(today.plusDays(3).toString()))
        assertEquals(null to "ok", due("30 Days"))
        assertEquals(null to "ok", due(null))
    }

    @Test
    fun expiryDateFormats() {
        // Computed from today, so the expected day count stays right whatever day the test runs.
        val expected = LocalDate.now().let { it.until(LocalDate.of(2099, 3, 5), java.time.temporal.ChronoUnit.DAYS).toInt() }
        // "03/05/2099" must be read month first, as March 5.
        for (text in listOf("mar/05/2099", "Mar/5/2099", "Mar 05 2099", "2099-03-05", "03/05/2099", "2099-3-5")) {
            assertEquals(text, expected, due(text).first)
        }
    }

    @Test
    fun byteFormatting() {
        // 1023 stays in bytes with one decimal, and 1024 is the first value shown in KB.
        assertEquals("0 B", vm.formatBytes(0))
        assertEquals("1023.0 B", vm.formatBytes(1023))
        assertEquals("1.0 KB", vm.formatBytes(1024))
    }
}
