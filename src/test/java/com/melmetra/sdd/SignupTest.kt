/*
 * Checks the daily sign-in screen and its month calendar. The calendar is a ListView: row 0 is the
 * weekday header and each later row is a SignupCell week. cells flattens those rows into a map
 * from day text to SignupItem, taking from each row only as many items as _data holds for it.
 * restartWithSignin rewrites the backend seed with one sign-in at a chosen offset, restarts the
 * server on the same port, and restores the sdd.seed property. This gives the calendar test a
 * known signed day.
 */
package com.melmetra.sdd

import android.view.View
import android.widget.ListView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.melmetra.sdd.View.SignupCell
import com.melmetra.sdd.View.SignupItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import sddserver.StubServer
import java.io.File
import java.util.Calendar

class SignupTest : ServerTest() {
    @Test
    fun signsInOnceADay() {
        login()
        val activity = start(SignupActivity::class.java)
        val button = activity.findViewById<View>(R.id.signup)
        // The adapter is set once the reply arrives; before that, the button state is not yet
        // meaningful.
        waitUntil { activity.listView.adapter != null }
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals("签到成功", waitToast())
        assertEquals(View.INVISIBLE, button.visibility)
        ShadowToast.reset()
        // signin is called directly, because the button is now hidden; the server must refuse a
        // second sign-in on the same day.
        activity.signin()
        assertEquals("今日已签到", waitToast())

        val again = start(SignupActivity::class.java)
        waitUntil { again.listView.adapter != null }
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.signup).visibility)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // A freshly opened screen reads the sign-in back from the server and marks today's cell.
        assertEquals(View.VISIBLE, cells(again).getValue(today.toString()).alreadyImageView.visibility)
    }

    /** Weekday header, blank cells before the 1st, the month's days; today and a signed day 1-9 are marked. */
    @Test
    fun calendarMarksTodayAndSignedDays() {
        val now = Calendar.getInstance()
        val today = now.get(Calendar.DAY_OF_MONTH)
        // signed and unsigned always differ from today and from each other: today 5 gives 6 and 3,
        // today 3 gives 5 and 4, and any other day gives 5 and 3.
        val signed = if (today == 5) 6 else 5
        val unsigned = if (today == 3) 4 else 3
        // Noon keeps the sign-in well inside its day, whatever the hour of the run.
        val noon = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_MONTH, signed); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0)
        }
        // The offset is in days with fractions; for example, if now is the 10th at 18:00, noon on
        // the 5th gives -5.25.
        restartWithSignin((noon.timeInMillis - now.timeInMillis) / 86400000.0)
        // The restarted server starts from the seed, so login runs after the restart.
        login()
        val activity = start(SignupActivity::class.java)
        waitUntil { activity.listView.adapter != null }
        val list: ListView = activity.listView
        val header = list.adapter.getView(0, null, list) as SignupCell
        assertEquals("日一二三四五六", header.views.joinToString("") { it.tvTextView.text })

        // DAY_OF_WEEK counts Sunday as 1, so the 1st falling on a Wednesday (4) means three blank
        // cells and then "1".
        val first = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK)
        val row1 = (list.adapter.getView(1, null, list) as SignupCell).views
        assertEquals(List(first - 1) { "" } + "1", row1.take(first).map { it.tvTextView.text.toString() })
        val days = cells(activity)
        // Blank padding cells all share the key "", which is filtered out; the map keeps insertion
        // order, so the remaining keys must run 1 to the month's last day.
        assertEquals((1..now.getActualMaximum(Calendar.DAY_OF_MONTH)).map { "$it" }, days.keys.filter { it != "" })
        assertEquals(View.VISIBLE, days.getValue("$signed").alreadyImageView.visibility)
        assertEquals(View.INVISIBLE, days.getValue("$unsigned").alreadyImageView.visibility)
        assertEquals(View.VISIBLE, days.getValue("$today").todayText.visibility)
    }

    /** Restarts the backend from the seed with one sign-in of user 1, offsetDays from now. */
    private fun restartWithSignin(offsetDays: Double) {
        // The current setting is kept so the property can be restored after the restart.
        val setting = System.getProperty("sdd.seed")
        val seed = JSON.parseObject(File(setting ?: "stubs/server/seed.json").readText())
        seed["signins"] = listOf(JSONObject(mapOf<String, Any>("id" to 1, "userId" to 1, "time" to offsetDays)))
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toJSONString()) }
        // The server is stopped first because the new one binds the same port.
        server.stop()
        System.setProperty("sdd.seed", file.path)
        try {
            server = StubServer.start(StubServer.portSetting())
        } finally {
            // The property is restored even if the start fails, so later tests see the original
            // seed.
            if (setting == null) System.clearProperty("sdd.seed") else System.setProperty("sdd.seed", setting)
        }
    }

    /** The calendar's day cells after the header, by their text (blank padding cells under ""). */
    private fun cells(activity: SignupActivity): Map<String, SignupItem> {
        val list = activity.listView
        return (1 until list.adapter.count).flatMap { row ->
            val cell = list.adapter.getView(row, null, list) as SignupCell
            // _data[row] gives the number of filled items in that week, so unused trailing views
            // in a SignupCell are left out.
            cell.views.take((activity._data[row] as List<*>).size)
        }.associateBy { it.tvTextView.text.toString() }
    }
}
