package com.cms.inethotspot.notifications

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.TimeUnit

object NotificationScheduler {

    /**
     * Formats are tried in this order and the first that parses wins. The MMM patterns read the
     * router's English month names, whatever the device's locale.
     */
    private val parseFormats = listOf(
        DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH),   // "Nov/30/2025"
        DateTimeFormatter.ofPattern("MMM/d/yyyy", Locale.ENGLISH),    // "Nov/3/2025" (fallback)
        DateTimeFormatter.ofPattern("dd/MM/yyyy"),    // "30/11/2025"
        DateTimeFormatter.ISO_LOCAL_DATE,             // "2025-11-30"
        DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)    // "Nov 30, 2025"
    )

    private fun tryParse(dateStr: String?): LocalDate? {
        if (dateStr == null) return null
        // drop surrounding spaces
        val s = dateStr.trim()
        for (fmt in parseFormats) {
            try {
                return LocalDate.parse(s, fmt)
            } catch (e: DateTimeParseException) {
                // retry with the first letter capitalized (e.g., nov instead of Nov)
                try {
                    val caseAdj = s.replaceFirstChar { it.uppercase() }
                    return LocalDate.parse(caseAdj, fmt)
                } catch (ignored: DateTimeParseException) {
                    // ignore, continue
                }
            }
        }
        // Null when no format matches, which includes a blank string.
        return null
    }

    /**
     * Work names include the date, so a call with a different due date leaves the earlier pair
     * queued.
     */
    fun scheduleDueNotifications(context: Context, expirationDateString: String?, userName: String?) {
        val due = tryParse(expirationDateString) ?: return // silently return if we can't parse

        val now = LocalDate.now()

        // 3 days before (pre-due), only while the bill is not yet due
        val preDue = due.minusDays(3)
        if (!due.isBefore(now)) scheduleAtDate(context, preDue, "Tagihan akan jatuh tempo", "Tagihan ${userName ?: "Anda"} akan jatuh tempo pada $due (3 hari lagi)")

        // 3 days after (post-due), unless that day is already past
        val postDue = due.plusDays(3)
        if (!postDue.isBefore(now)) scheduleAtDate(context, postDue, "Tagihan lewat jatuh tempo", "Tagihan ${userName ?: "Anda"} sudah lewat 3 hari dari tanggal $due")
    }

    private fun scheduleAtDate(context: Context, date: LocalDate, title: String, message: String) {
        val now = System.currentTimeMillis()
        // The target is local midnight at the start of that date, so a reminder for today is
        // already past.
        val target = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val delay = target - now
        // A past date, such as the pre-due day for a bill due tomorrow, gets zero delay and runs
        // at once.
        val safeDelay = if (delay < 0) 0L else delay

        val data = Data.Builder().putString("title", title).putString("message", message).build()

        val work = OneTimeWorkRequest.Builder(DueDateWorker::class.java)
            .setInitialDelay(safeDelay, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .build()

        // Unique work name so we don't override other scheduled jobs
        val uniqueName = "due_notification_${title.hashCode()}_${date.hashCode()}"
        // With REPLACE, rescheduling the same title and date swaps out the pending request instead
        // of adding a duplicate.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, work)
    }
}
