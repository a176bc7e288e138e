/*
 * Checks that the due-date reminders are scheduled as unique WorkManager work, one three days
 * before the expiry date and one three days after, both through a dashboard login and by calling
 * NotificationScheduler directly. The tests find work by a unique name rebuilt from the title and
 * date hashes, which must match the scheduler's naming. Work whose time has already passed runs at
 * once on the test WorkManager, so its notification can be read from the shadow
 * NotificationManager.
 */
package com.cms.inethotspot

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cms.inethotspot.notifications.DueDateWorker
import com.cms.inethotspot.notifications.NotificationScheduler
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Titles of the reminders three days before and three days after the due date, as the unique names
 * checked below show.
 */
private const val PRE_DUE = "Tagihan akan jatuh tempo"
private const val POST_DUE = "Tagihan lewat jatuh tempo"

/**
 * String.hashCode and LocalDate.hashCode are deterministic, so the same title and date always give
 * the same name.
 */
private fun uniqueName(title: String, date: LocalDate) = "due_notification_${title.hashCode()}_${date.hashCode()}"

/**
 * Blocks on the future and returns one state for each work enqueued under the name, including work
 * that was replaced or has finished.
 */
private fun states(context: Context, title: String, date: LocalDate) =
    WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName(title, date)).get().map { it.state }

// The dashboard schedules the two reminders once the expiry date is known.
@RunWith(RobolectricTestRunner::class)
class DueDateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before fun startWorkManager() = initWorkManager()
    @After fun stopStubs() = Stubs.stopAll()

    @Test
    fun loginSchedulesRemindersAndPostsTheDueOne() {
        // Due in two days, so the pre-due time (due minus three days) was yesterday and the
        // post-due time is five days ahead.
        val due = LocalDate.now().plusDays(2)
        val dueText = due.format(DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH)).lowercase()
        Stubs.routerOs(Stubs.data("routeros-data.json", "jan/19/2099" to dueText))
        rule.login("andi")
        rule.waitForText("Halo, andi@isp.example")

        val context = ApplicationProvider.getApplicationContext<Context>()
        // on a device the manifest's startup provider initialises WorkManager
        val provider = context.packageManager.getProviderInfo(ComponentName(context, InitializationProvider::class.java), PackageManager.GET_META_DATA)
        // The work-manager initializer must be listed in the startup provider's metadata with the
        // value androidx.startup.
        assertEquals("androidx.startup", provider.metaData.getString("androidx.work.WorkManagerInitializer"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states(context, POST_DUE, due.plusDays(3)))
        // due-3 days is past: that work ran at once and posted its notification
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states(context, PRE_DUE, due.minusDays(3)))
        // single() fails on zero or on several notifications, so the post-due reminder must not
        // have been posted yet.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(PRE_DUE, posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(DueDateWorker.CHANNEL_ID, posted.channelId)
    }
}

// The scheduler's rules, on a synchronous test WorkManager.
@RunWith(RobolectricTestRunner::class)
class NotificationSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun dateFormatsPastDatesAndReplace() {
        // Each test builds its own WorkManager before it schedules anything.
        initWorkManager()
        val due = LocalDate.of(2099, 10, 31)
        // the router's English month names, also on an Indonesian device ("Okt")
        val locale = Locale.getDefault()
        // The default locale is restored in finally, so a failed assertion cannot leave id-ID in
        // place for other tests.
        Locale.setDefault(Locale.forLanguageTag("id-ID"))
        try { NotificationScheduler.scheduleDueNotifications(context, "Oct/31/2099", "Budi") } finally { Locale.setDefault(locale) }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states(context, PRE_DUE, due.minusDays(3)))
        // Four more spellings of the same date, each enqueuing the same two unique names again.
        for (text in listOf("oct/31/2099", "31/10/2099", "2099-10-31", "Oct 31, 2099")) {
            NotificationScheduler.scheduleDueNotifications(context, text, "Budi")
        }
        // the same date and title keep one pending work: REPLACE cancels the earlier ones
        assertEquals(1, states(context, PRE_DUE, due.minusDays(3)).count { it == WorkInfo.State.ENQUEUED })
        assertEquals(1, states(context, POST_DUE, due.plusDays(3)).count { it == WorkInfo.State.ENQUEUED })

        // a date long past: neither reminder is due any more, so none is scheduled or posted
        val past = LocalDate.of(2020, 1, 10)
        NotificationScheduler.scheduleDueNotifications(context, "2020-01-10", null)
        // An empty list means nothing was ever enqueued under those names, not merely that the
        // work finished.
        assertEquals(emptyList<WorkInfo.State>(), states(context, PRE_DUE, past.minusDays(3)) + states(context, POST_DUE, past.plusDays(3)))
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun unparseableDateSchedulesNothing() {
        initWorkManager()
        NotificationScheduler.scheduleDueNotifications(context, "bukan tanggal", "Budi")
        NotificationScheduler.scheduleDueNotifications(context, null, "Budi")
        // WorkManager adds the worker's class name as a tag to each request, so an empty result
        // means no reminder was enqueued for either the unreadable string or null.
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(DueDateWorker::class.java.name).get().isEmpty())
    }
}
