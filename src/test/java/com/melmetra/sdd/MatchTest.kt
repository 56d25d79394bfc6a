/*
 * Tests of the competitions tab and the my-competitions screen against the test server. The tab's
 * fragment is found on MainActivity by its class-name tag, and its rows are read as MatchItem
 * titles. A row's item click opens MatchDetailActivity through the intent it launches. The second
 * test signs up through KQHttpRequester directly, then checks that each of the three MatchTypeView
 * pages lists only the competition whose dates put it there.
 */
package com.melmetra.sdd

import android.widget.ListView
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.View.MatchItem
import com.melmetra.sdd.View.MatchTypeView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MatchTest : ServerTest() {
    private fun titles(list: ListView) =
        (0 until (list.adapter?.count ?: 0)).map { (list.adapter.getView(it, null, list) as MatchItem).titleTextView.text.toString() }

    @Test
    fun competitionsTabSignsUpOnceAndOpensMyMatches() {
        login()
        val main = start(MainActivity::class.java)
        // Child 1 of the tab bar is the competitions tab.
        main.tabBar.getChildAt(1).performClick()
        val fragment = main.supportFragmentManager.findFragmentByTag(MatchFragment::class.java.name) as MatchFragment
        waitUntil { titles(fragment.listView).size == 3 }
        assertEquals("春季早睡挑战赛", titles(fragment.listView)[0])

        fragment.listView.performItemClick(null, 0, 0)
        val detail = start(MatchDetailActivity::class.java, waitStarted(main))
        assertEquals("春季早睡挑战赛", detail.matchNameTextView.text)
        detail.doneButton.performClick()
        assertEquals("报名成功...", waitToast())
        ShadowToast.reset()
        detail.doneButton.performClick()
        // The second sign-up for the same competition is refused as a duplicate.
        assertEquals("您已报名该赛事", waitToast())

        fragment.myMatchTextView.performClick()
        assertEquals(MyMatchActivity::class.java.name, waitStarted(main).component!!.className)
    }

    /** Each signed-up competition shows once, under the tab its dates put it in; its row opens it as signed up. */
    @Test
    fun myMatchesSplitWaitingRunningPast() {
        login()
        KQHttpRequester.getInstance().signUp("1").blockingGet()
        val activity = start(MyMatchActivity::class.java)
        // Moves the pager to its last page. The wait then collects the MatchTypeView children by
        // _type until all three exist and each list has rows.
        activity.pageView.currentItem = 2
        val views = HashMap<MatchType, MatchTypeView>()
        waitUntil {
            (0 until activity.pageView.childCount).map { activity.pageView.getChildAt(it) as MatchTypeView }.forEach { views[it._type] = it }
            views.size == 3 && views.values.all { titles(it.listView).isNotEmpty() }
        }
        val end = System.currentTimeMillis() + 1000
        // A further second of wall-clock time passes before the titles are read.
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(listOf("春季早睡挑战赛"), titles(views[MatchType.Wait]!!.listView))
        assertEquals(listOf("七日好眠打卡赛"), titles(views[MatchType.Will]!!.listView))
        assertEquals(listOf("冬季睡眠马拉松"), titles(views[MatchType.History]!!.listView))

        // A past competition's row still opens its detail as signed up.
        views[MatchType.History]!!.listView.performItemClick(null, 0, 0)
        assertEquals("已报名", start(MatchDetailActivity::class.java, waitStarted(activity)).doneButton.text)
    }
}
