package com.melmetra.sdd

import android.content.Intent
import android.view.View
import com.melmetra.sdd.View.MineItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On a phone-sized screen (Robolectric's default one fits only two of the four rows). */
@Config(qualifiers = "w360dp-h640dp")
class MineTest : ServerTest() {
    @Test
    fun mineTabShowsProfileSharesAndOpensEachPage() {
        login()
        val main = start(MainActivity::class.java)
        main.tabBar.getChildAt(2).performClick()
        // A device lays the new tab out on its next frame, before the replies come.
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        main.window.decorView.run { measure(exactly(width), exactly(height)); layout(left, top, right, bottom) }
        val mine = main.supportFragmentManager.findFragmentByTag(MineFragment::class.java.name) as MineFragment
        val row = { i: Int -> mine.listView.getChildAt(i) as MineItem }
        waitUntil { mine.dreamTextView.text == "12.5" && row(0).subTitleTextView.text == "100" && row(2).statusTextView.text == "未认证" }
        assertEquals("小眠", mine.nicknameTextView.text)
        assertEquals("ID: 1", mine.idTextView.text)
        assertEquals("1", mine.levelTextView.text)
        assertEquals("3", mine.healthTextView.text)

        mine.shareView.performClick()
        val chooser = waitStarted(main)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.action)
        waitUntil { mine.healthTextView.text == "4" }

        val pages = listOf(CandiesActivity::class.java, MyTeamActivity::class.java, IdentityInfoActivity::class.java, FeedbackHistoryActivity::class.java)
        pages.forEachIndexed { i, page ->
            mine.listView.performItemClick(row(i), i, 1)
            assertEquals(page.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        for ((icon, page) in listOf(mine.walletView to WalletActivity::class.java, mine.settingView to SettingActivity::class.java, mine.signupView to SignupActivity::class.java)) {
            icon.performClick()
            assertEquals(page.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }
}
