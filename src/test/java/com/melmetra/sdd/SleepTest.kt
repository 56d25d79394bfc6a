package com.melmetra.sdd

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import com.melmetra.sdd.NightClock.clockAt
import com.melmetra.sdd.NightClock.day1
import com.melmetra.sdd.NightClock.fileName
import com.melmetra.sdd.NightClock.realZone
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.SleepAnalysis.SleepManager
import com.melmetra.sdd.SleepAnalysis.SleepRecord
import com.melmetra.sdd.SleepAnalysis.SleepStatus
import com.melmetra.sdd.SleepAnalysis.SleepStatus.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.Timer
import java.util.TimeZone

/** The test's wall clock: Date and Calendar, all the app reads the time with, follow the default time zone. */
internal object NightClock {
    /** The 1st of the month nearest today: its early hours belong to the night filed under the month before. */
    val day1: LocalDate = LocalDate.now(ZoneOffset.UTC).plusDays(15).withDayOfMonth(1)
    val realZone: TimeZone = TimeZone.getDefault()

    fun fileName(day: LocalDate) = "${day.year}-${day.monthValue}-${day.dayOfMonth}"

    /** Sets the wall clock to day h:m:s (for the next second) by moving the default time zone. */
    fun clockAt(h: Int, m: Int = 0, s: Int = 0, day: LocalDate = day1) {
        val at = day.atTime(h, m, s).toInstant(ZoneOffset.UTC).toEpochMilli()
        TimeZone.setDefault(SimpleTimeZone((at - System.currentTimeMillis()).toInt(), "test"))
    }
}

class SleepTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)

    @After
    fun realClock() = TimeZone.setDefault(realZone)

    /** Taps start sleeping on the home tab at night (logged in), runs the service it starts, then leaves the app. */
    private fun sleepingService(): SleepManager {
        sensors.addSensor(motion)
        clockAt(23)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        home.get().findViewById<View>(R.id.start).performClick()
        val service = Robolectric.buildService(SleepManager::class.java, shadowOf(home.get()).nextStartedService)
            .create().startCommand(0, 1).get()
        (member("_timer").get(service) as Timer).cancel() // the test ticks instead of the 1 s timer
        home.pause().stop()
        return service
    }

    private fun member(name: String) = SleepManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** Feeds one sensor reading, then runs n of the service's once-a-second ticks. */
    private fun SleepManager.tick(n: Int, x: Float = 0f, y: Float = 0f, z: Float = 0f): SleepStatus {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion)
            .setValues(floatArrayOf(x, y, z)).setTimestamp(1).build())
        val tick = SleepManager::class.java.getDeclaredMethod("recordStatus").apply { isAccessible = true }
        repeat(n) { tick.invoke(this) }
        return member("_sleepStatus").get(this) as SleepStatus
    }

    private fun dream() = KQHttpRequester.getInstance().loadUserWallet().blockingGet().activeValue.toDouble()

    @Test
    fun recordsAStillNightAndUploadsTheSpanCount() {
        login()
        val before = dream()
        val service = sleepingService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        clockAt(23)
        assertEquals(Sleeping, service.tick(10))
        clockAt(23, 2)
        service.tick(1)
        val spans = SleepRecord(app).getArrayFromPath("${app.filesDir}/${fileName(day1)}")!!
        assertEquals(1, spans.size)
        service.uploadSleep(spans.size)
        waitUntil { dream() > before }
    }

    @Test
    fun stillAndMovingTicksDriveTheSleepState() {
        login()
        val service = sleepingService()
        assertEquals(WillSleep, service.tick(9))
        assertEquals(WakeUp, service.tick(1, 1f, 1f, 1f)) // a move breaks a tentative sleep
        assertEquals(WillSleep, service.tick(1))
        assertEquals(WillSleep, service.tick(9))
        assertEquals(Sleeping, service.tick(1)) // ten still ticks
        assertEquals(WillWakeUp, service.tick(1, 1f, 1f, 1f))
        assertEquals(Sleeping, service.tick(1, 1f, 1f, 0f)) // moving on two axes only is still: one still tick cancels
        assertEquals(WillWakeUp, service.tick(5, 1f, 1f, 1f))
        assertEquals(WakeUp, service.tick(1, 1f, 1f, 1f)) // five moving ticks after the first
    }

    @Test
    fun nightWindowNamesTheFileByTheEvening() {
        val record = SleepRecord(app)
        fun at(h: Int, m: Int = 0, s: Int = 0): String { clockAt(h, m, s); return record.curRecordFile() }
        val lastNight = fileName(day1.minusDays(1))
        assertEquals("", at(21, 59, 59))
        assertEquals(fileName(day1), at(22)) // no zero padding
        assertEquals(lastNight, at(0)) // early hours: the day before, across the month end
        assertEquals(lastNight, at(7, 59, 59))
        assertNotEquals("", at(8))
        assertEquals("", at(8, 0, 1))
        assertEquals("", at(12))
    }

    @Test
    fun savesASpanPerMinuteOfSleepingOnly() {
        val record = SleepRecord(app)
        val night2 = day1.plusDays(1)
        val file = File(record._libPath, fileName(day1))
        fun at(h: Int, m: Int, s: Int, status: SleepStatus, day: LocalDate = day1) {
            clockAt(h, m, s, day)
            record.recordStatus(status)
        }
        at(23, 0, 0, Sleeping)
        at(23, 0, 59, Sleeping)
        assertFalse(file.exists())
        at(23, 1, 0, Sleeping)
        at(23, 1, 40, WakeUp)
        at(23, 5, 0, Sleeping) // the awake gap is no span
        at(23, 6, 0, Sleeping)
        at(8, 0, 5, WakeUp, night2) // the morning flushes the open span, ending at 08:00:00
        val d = day1.toString()
        val night1 = "[[\"$d 23:00:00\",\"$d 23:01:00\",1],[\"$d 23:05:00\",\"$d 23:06:00\",1],[\"$d 23:06:00\",\"$night2 08:00:00\",1]]"
        assertEquals(night1, file.readText())

        at(22, 0, 0, Sleeping, night2) // the next night has its own file and starts afresh
        at(22, 1, 0, Sleeping, night2)
        at(9, 30, 0, Sleeping, night2.plusDays(1)) // a first tick after the 8 o'clock hour flushes once
        at(9, 31, 0, Sleeping, night2.plusDays(1))
        assertEquals(night1, file.readText())
        val n = night2.toString()
        assertEquals("[[\"$n 22:00:00\",\"$n 22:01:00\",1],[\"$n 22:01:00\",\"${night2.plusDays(1)} 09:30:00\",1]]",
            File(record._libPath, fileName(night2)).readText())
    }

    @Test
    fun stoppingTheServiceReleasesItsSensorAndTimers() {
        sensors.addSensor(motion)
        val before = timerThreads()
        val service = Robolectric.buildService(SleepManager::class.java).create()
        val started = timerThreads() - before
        assertTrue(sensors.hasListener(service.get()))
        service.destroy()
        assertFalse(sensors.hasListener(service.get()))
        waitUntil { started.none { it.isAlive } }
    }
}

/** The threads of java.util.Timer objects. */
internal fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()
