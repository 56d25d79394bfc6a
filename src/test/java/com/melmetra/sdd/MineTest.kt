package com.melmetra.sdd

import android.content.Intent
import android.view.View
import com.melmetra.sdd.View.MineItem
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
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

    /** Robolectric's default screen lays out two rows: the cert reply finds no row 2; then the tab's screen closes mid-load. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun repliesWithoutTheirRowOrScreenAreDropped() = withoutCrashes {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().tabBar.getChildAt(2).performClick()
        waitUntil { main.get().supportFragmentManager.findFragmentByTag(MineFragment::class.java.name) != null }
        val mine = main.get().supportFragmentManager.findFragmentByTag(MineFragment::class.java.name) as MineFragment
        waitUntil { mine.dreamTextView.text == "12.5" }
        runFor(500)
        assertNull(mine.listView.getChildAt(2))
        val requests = TestScheduler() // holds the reload's requests until the screen is gone
        RxJavaPlugins.setIoSchedulerHandler { requests }
        main.pause().resume() // reloads
        main.pause().stop().destroy()
        requests.triggerActions()
        runFor(100) // the replies come to a fragment without its activity
    }
}
