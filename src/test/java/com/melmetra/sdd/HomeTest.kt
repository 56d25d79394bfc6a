/*
 * Tests of the home screen: the wallet figures and the tiles that open other screens. They also
 * cover the sleep button, which starts SleepManager only at night, the timers and requests dropped
 * when the screen closes, and the sleep span count read from the day's file. clockAt moves the
 * clock to a given hour, and realClock restores the default time zone after each test. Started
 * activities and services are read from the activity's shadow queues, and each call takes the next
 * one.
 */
package com.melmetra.sdd

import android.view.View
import android.widget.TextView
import com.melmetra.sdd.NightClock.clockAt
import com.melmetra.sdd.NightClock.day1
import com.melmetra.sdd.NightClock.fileName
import com.melmetra.sdd.NightClock.realZone
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.SleepAnalysis.SleepManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate

class HomeTest : ServerTest() {
    @After
    fun realClock() = java.util.TimeZone.setDefault(realZone)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheWalletAndOpensTheScreens() {
        login()
        val wallet = KQHttpRequester.getInstance().loadUserWallet().blockingGet()
        val home = start(MainActivity::class.java)
        // The wallet reply is awaited through the candies figure; the other two figures come from
        // the same reply.
        waitUntil { home.text(R.id.candies) == wallet.coin }
        assertEquals(wallet.activeValue, home.text(R.id.dream))
        assertEquals(wallet.contribute.toString(), home.text(R.id.health))
        for ((id, screen) in listOf(R.id.club to ClubActivity::class.java, R.id.mission to MissionActivity::class.java,
                R.id.notification to NotificationActivity::class.java, R.id.business_college to CollageActivity::class.java)) {
            home.findViewById<View>(id).performClick()
            // nextStartedActivity takes the oldest intent not yet read, so each tile's click is
            // checked against its own screen.
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun startsAndStopsSleepingOnlyAtNight() {
        login()
        clockAt(12)
        var home = start(MainActivity::class.java)
        home.findViewById<View>(R.id.start).performClick()
        // At noon the button refuses with a toast and starts no service.
        assertEquals("未到睡眠时间", waitToast())
        assertNull(shadowOf(home).nextStartedService)

        clockAt(23)
        home.findViewById<View>(R.id.start).performClick()
        assertEquals("开始睡眠", ShadowToast.getTextOfLatestToast())
        assertEquals("正在睡眠", home.text(R.id.start))
        assertEquals(SleepManager::class.java.name, shadowOf(home).nextStartedService.component!!.className)

        // Reopening the screen the same night restores the sleeping label and starts SleepManager
        // again. A tap then stops the service and resets the label.
        home = start(MainActivity::class.java) // reopened that night: still sleeping, the service runs again
        assertEquals("正在睡眠", home.text(R.id.start))
        assertEquals(SleepManager::class.java.name, shadowOf(home).nextStartedService.component!!.className)
        home.findViewById<View>(R.id.start).performClick()
        assertEquals("开始睡眠", home.text(R.id.start))
        assertEquals(SleepManager::class.java.name, shadowOf(home).nextStoppedService.component!!.className)
    }

    @Test
    fun leavingHomeStopsItsTimersAndDropsTheWalletReply() = withoutCrashes {
        login()
        val before = timerThreads()
        // With the IO scheduler replaced by a TestScheduler, the wallet request waits until
        // triggerActions runs it.
        val requests = TestScheduler() // holds the wallet's request until the screen is gone
        RxJavaPlugins.setIoSchedulerHandler { requests }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The threads that appeared during setup are the screen's two timers.
        val started = timerThreads() - before
        assertEquals(2, started.size) // the circles' and the duration's
        home.pause().stop().destroy()
        // Destroying the screen must end both timer threads.
        waitUntil { started.none { it.isAlive } }
        requests.triggerActions()
        // The held wallet request has just run, so its reply reaches a destroyed screen. runFor
        // gives it time to be handled inside withoutCrashes.
        runFor(100)
    }

    @Test
    fun showsTheSpanCountOfTonightsOrElseLastNightsFile() {
        login()
        val dir = RuntimeEnvironment.getApplication().filesDir
        fun spans(day: LocalDate, n: Int) =
            File(dir, fileName(day)).writeText(List(n) { "[\"s\",\"e\",1]" }.joinToString(",", "[", "]"))
        spans(day1, 3)
        spans(day1.minusDays(1), 2)
        clockAt(23)
        var home = start(MainActivity::class.java)
        // At 23 the screen counts tonight's file, which is day1 with 3 entries.
        assertEquals("3", home.text(R.id.sleep))
        assertEquals("睡眠时长", home.text(R.id.sleep_des))
        clockAt(12)
        home = start(MainActivity::class.java)
        // At noon the screen falls back to the previous day's file with 2 entries and labels it as
        // yesterday's.
        assertEquals("2", home.text(R.id.sleep))
        assertEquals("昨日睡眠时长", home.text(R.id.sleep_des))
    }
}
