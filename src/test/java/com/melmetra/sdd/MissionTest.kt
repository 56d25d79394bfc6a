/*
 * Tests of the mission screen: exchanging a catalogue task for candies behind the pay password,
 * the refusals of that exchange, starting an owned task, and paging the history. They also check
 * the order in which MissionItem picks its status text. page polls the pager for the
 * MissionTypeView of a given MissionType until its adapter is set. row builds a fresh MissionItem
 * from that adapter. Drags and scrolling come from ListScreenTest, and wallet and task state are
 * checked directly on the server through KQHttpRequester.
 */
package com.melmetra.sdd

import android.view.View
import com.melmetra.sdd.Entity.Task
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.View.MissionItem
import com.melmetra.sdd.View.MissionTypeView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MissionTest : ListScreenTest() {
    /**
     * Calls hash() with no argument; the result is passed to takeTask as the pay password.
     */
    private val pay = hash()

    @Test
    fun exchangesTaskWithPayPassword() {
        login()
        val activity = start(MissionActivity::class.java)
        val catalogue = page(activity, MissionType.All)
        row(catalogue, 1).actionButton.performClick()
        // Row 1's action button shows the password form.
        assertEquals(View.VISIBLE, activity.pwdLayout.visibility)
        activity.pwdEditText.setText(PASSWORD)
        assertEquals("兑换成功!", toastAfter { activity.doneButton.performClick() })
        assertEquals(View.INVISIBLE, activity.pwdLayout.visibility)
        // The exchange takes 10 of the 100 candies the wallet starts with, the figure that
        // exchangeRefusals leaves untouched.
        assertEquals("90", KQHttpRequester.getInstance().loadUserWallet().blockingGet().coin)

        val mine = page(activity, MissionType.My)
        drag(mine.refreshLayout, 300f)
        waitUntil { mine.listView.adapter.count == 3 }
        // After the pull-down refresh, my tasks hold three rows, and the last one offers the start
        // button.
        assertEquals("启动", row(mine, 2).actionButton.text)

        // Logging in as another user changes whose tasks the next refresh loads.
        login("13800000001") // a user with no tasks: the refreshed list empties
        drag(mine.refreshLayout, 300f)
        waitUntil { mine.listView.adapter.count == 0 }
        scrollTo(mine.listView, 0)
        // Once the list is empty, scrolling lays out no row views.
        assertEquals(0, mine.listView.childCount)
    }

    @Test
    fun exchangeRefusals() {
        login()
        val activity = start(MissionActivity::class.java)
        val catalogue = page(activity, MissionType.All)
        row(catalogue, 1).actionButton.performClick()
        // An empty password fails the format check on the device. The row is tapped again before
        // each try.
        assertEquals("密码格式不正确!", toastAfter { activity.doneButton.performClick() })
        row(catalogue, 1).actionButton.performClick()
        activity.pwdEditText.setText("654321")
        assertEquals("交易密码错误", toastAfter { activity.doneButton.performClick() })
        // Row 3 costs more than the wallet holds, so even the right password is refused, and the
        // coin count stays at 100.
        row(catalogue, 3).actionButton.performClick()
        activity.pwdEditText.setText(PASSWORD)
        assertEquals("糖果不足", toastAfter { activity.doneButton.performClick() })
        assertEquals("100", KQHttpRequester.getInstance().loadUserWallet().blockingGet().coin)
    }

    @Test
    fun startsMyTaskAndPagesHistory() {
        login()
        // Twenty takes of task 1 give the history more than one 20-row page.
        repeat(20) { KQHttpRequester.getInstance().takeTask(1, pay).blockingGet() }
        val activity = start(MissionActivity::class.java)
        val mine = page(activity, MissionType.My)
        val item = row(mine, 1)
        assertEquals("启动", item.actionButton.text)
        item.actionButton.performClick()
        // The row updates once the start reply arrives: the status shows, the button is hidden,
        // and the server marks task [1] as running.
        waitUntil { item.statusTextView.visibility == View.VISIBLE }
        assertEquals("进行中...", item.statusTextView.text)
        assertEquals(View.GONE, item.actionButton.visibility)
        assertEquals(1, KQHttpRequester.getInstance().myTask().blockingGet()[1].isRunning)

        activity.pageView.currentItem = 2
        val history = page(activity, MissionType.History)
        assertEquals(20, history.listView.adapter.count)
        scrollTo(history.listView, 19)
        drag(history.refreshLayout, -300f)
        waitUntil { history.listView.adapter.count == 24 }
        // Loading the next page brings the count to 24; rows 21 to 23 hold a running, a done and
        // an expired task.
        assertEquals(listOf("进行中...", "已完成...", "已过期..."), (21..23).map { row(history, it).statusTextView.text })
    }

    @Test
    fun statusOrderExpiredOverDoneOverRunningAndNoneInCatalogue() {
        // Builds a MissionItem off-screen, fills it from a Task with the given flags and returns
        // its last text, which is the status or the button label.
        fun status(running: Int, done: Int, expired: Int, catalogue: Boolean = false): String {
            val item = MissionItem(RuntimeEnvironment.getApplication())
            if (catalogue) item.setActionType(1)
            item.updateParams(Task().apply { isRunning = running; isDone = done; isExpiration = expired })
            return texts(item).last()
        }
        // Expired wins over done, and done over running. A task with no flags shows the start
        // button, and action type 1 (the catalogue) shows exchange whatever the flags.
        assertEquals("已过期...", status(1, 1, 1))
        assertEquals("已完成...", status(1, 1, 0))
        assertEquals("进行中...", status(1, 0, 0))
        assertEquals("启动", status(0, 0, 0))
        assertEquals("兑换", status(1, 1, 1, catalogue = true))
    }

    private fun page(activity: MissionActivity, type: MissionType): MissionTypeView {
        var view: MissionTypeView? = null
        waitUntil {
            // Pager pages may be created later, so each poll looks them up again by _type.
            view = (0 until activity.pageView.childCount).map { activity.pageView.getChildAt(it) as MissionTypeView }.firstOrNull { it._type == type }
            view?.listView?.adapter != null
        }
        return view!!
    }

    private fun row(page: MissionTypeView, i: Int) = page.listView.adapter.getView(i, null, page.listView) as MissionItem
}
