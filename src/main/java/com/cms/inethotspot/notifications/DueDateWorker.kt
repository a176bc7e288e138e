/*
 * Runs as a WorkManager job that turns its input data into one high-priority notification. doWork
 * reads the "title" and "message" keys, substitutes Indonesian defaults when either is missing,
 * posts the notification and always reports success.
 */
package com.cms.inethotspot.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class DueDateWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    companion object {
        const val CHANNEL_ID = "due_date_channel"
    }

    override fun doWork(): Result {
        val title = inputData.getString("title") ?: "iNet Hotspot"
        val message = inputData.getString("message") ?: "Ada pemberitahuan terkait tagihan Anda."

        showNotification(title, message)
        return Result.success()
    }

    private fun showNotification(title: String, message: String) {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // create channel for O+
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Pemberitahuan Tagihan",
            NotificationManager.IMPORTANCE_HIGH
        )
        // Re-creating a channel with an existing ID does not duplicate it, so this runs safely on
        // every job.
        nm.createNotificationChannel(channel)

        val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The ID is the current time in milliseconds reduced modulo Int.MAX_VALUE, so
        // notifications posted at different moments usually get distinct IDs and do not replace
        // each other.
        nm.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notif)
    }
}
