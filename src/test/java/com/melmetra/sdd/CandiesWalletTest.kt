/*
 * Robolectric tests for the candy and wallet screens, run against the test backend provided by
 * ServerTest. Each test starts a screen and polls with waitUntil until the asynchronous reply has
 * filled the views. It then checks texts, adapter rows, toasts or the next started activity.
 */
package com.melmetra.sdd

import android.widget.TextView
import com.melmetra.sdd.Network.KQHttpRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CandiesWalletTest : ServerTest() {
    /**
     * Reads a TextView's text as a String so it compares directly with plain literals.
     */
    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun candiesShowCountRecordsAndOpenExchange() {
        login()
        val candies = start(CandiesActivity::class.java)
        // Polling for the shown value waits for the reply instead of sleeping for a fixed time.
        waitUntil { text(candies, R.id.candies_value) == "100" }
        candies.recordView.performClick()
        // The records screen is started from the intent that the click fired.
        val records = start(CandyRecordActivity::class.java, waitStarted(candies))
        val cell = records.listView.adapter.getView(1, null, records.listView)
        // The logged-in user is expected to have 100 records, with the row at index 1 showing 兑换
        // and 1.
        assertEquals(100, records.listView.adapter.count)
        assertEquals(listOf("兑换", "1"), listOf(R.id.title, R.id.value).map { cell.findViewById<TextView>(it).text.toString() })
        candies.zhView.performClick()
        assertEquals(ReplacementActivity::class.java.name, waitStarted(candies).component!!.className)
    }

    @Test
    fun exchangeWithNoCandiesToasts() {
        // A fresh phone number registers a new user, whose candy count is expected to be 0.
        val phone = "13900000009"
        KQHttpRequester.getInstance().sendSms(phone, "0").blockingGet()
        // The SMS code is read back from the test server with lastCode, so no real message is
        // needed.
        KQHttpRequester.getInstance().register(phone, server.lastCode(phone, "0"), "1",
            hash()).blockingGet()
        login(phone)
        val candies = start(CandiesActivity::class.java)
        waitUntil { text(candies, R.id.candies_value) == "0" }
        candies.zhView.performClick()
        assertEquals("糖果数不足", waitToast())
        // When candies are short, no activity may start.
        assertEquals(null, shadowOf(candies).nextStartedActivity)
    }

    @Test
    fun replacementShowsNoticeAndCountsDownOnce() {
        val form = start(ReplacementActivity::class.java)
        val lines = texts(form.scrollLayout)
        assertEquals(true, lines.contains("置换说明"))
        // Exactly 100 numbered notice lines must be present.
        assertEquals(100, lines.count { it.endsWith("、用户置换前，请核对目标地址，一经置换不可退回") })
        try {
            form.reqCodeTextView.performClick()
            // Reaching 58 shows the countdown is ticking. The second click must not restart it, so
            // 300 ms later the text must not read 59 again.
            waitUntil { form.reqCodeTextView.text == "重发 (58)" }
            form.reqCodeTextView.performClick()
            val end = System.currentTimeMillis() + 300
            waitUntil { System.currentTimeMillis() > end }
            assertNotEquals("重发 (59)", form.reqCodeTextView.text.toString())
        } finally {
            // Cancelling in finally stops the timer from ticking into later tests, even when an
            // assertion fails.
            form._timer?.cancel()
        }
    }

    @Test
    fun walletShowsFiguresAndTeamDreamValue() {
        login()
        val wallet = start(WalletActivity::class.java)
        // Waits for both fields because each one may fill at a different time.
        waitUntil { text(wallet, R.id.team_value) == "28.0" && text(wallet, R.id.sweet_value) == "100" }
        // The dream, health, level and coupon texts are checked together, in that order.
        assertEquals(listOf("12.5", "3", "1", "0"), listOf(R.id.dream_value, R.id.health_value, R.id.vip_level_value, R.id.yh_value).map { text(wallet, it) })
    }
}
