/*
 * Drives the notification and course screens against the backend that ServerTest starts, after
 * logging the seed user in. Both tests find pager pages through page and read list titles through
 * titles. page polls until one of the pager's children has a filled list and passes the predicate.
 * Opening an item is checked through the Intent the activity starts: waitStarted takes it, and
 * start builds the target activity from it.
 */
package com.melmetra.sdd

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.melmetra.sdd.View.CollageTypeView
import com.melmetra.sdd.View.NotificationTypeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NoticeCollegeTest : ServerTest() {
    @Test
    fun showsPersonalAndOfficialNoticesAndOpensOne() {
        login()
        val activity = start(NotificationActivity::class.java)
        // The predicate on _type picks the page, and page's count check means the call returns
        // only after that page's reply has filled its list.
        val personal = page<NotificationTypeView>(activity.pageView) { it._type == NotificactionType.Individial }.listView
        assertEquals(listOf("注册成功"), titles(personal))
        val official = page<NotificationTypeView>(activity.pageView) { it._type == NotificactionType.Official }.listView
        assertEquals(listOf("赛事预告", "藏宝图上新", "欢迎使用"), titles(official))

        // Clicks the row view the adapter builds, not a ListView item, so the listener set on the
        // row is what runs; index 1 is the second official title asserted above.
        official.adapter.getView(1, null, official).performClick()
        // ProtocolActivity is built from the Intent the list started, so the title and content
        // below come from what the list passed.
        val notice = start(ProtocolActivity::class.java, waitStarted(activity))
        assertEquals("藏宝图上新", notice.titleTextView.text)
        assertEquals("黄金藏宝图已上线，完成任务可获得更多糖果奖励。", notice.contentTextView.text)
        // For a notice opened this way the done button is INVISIBLE rather than GONE or VISIBLE.
        assertEquals(View.INVISIBLE, notice.findViewById<Button>(R.id.done).visibility)
    }

    @Test
    fun listsCoursesAndPlaysVideoAndAudio() {
        login()
        val activity = start(CollageActivity::class.java)
        // Selecting item 2 makes the pager lay out the pages around it, so the course lists
        // searched below are present as children.
        activity.pageView.currentItem = 2
        fun list(type: CollageType) = page<CollageTypeView>(activity.pageView) { it._type == type }.listView
        assertEquals(listOf("新手指南：如何开始记录睡眠", "新手指南：糖果与藏宝图"), titles(list(CollageType.Guid)))
        // A guide item opens nothing: right after the click, no activity has been started.
        list(CollageType.Guid).performItemClick(null, 0, 1)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Each triple gives a course type, its first title, and the "url" extra expected in the
        // Intent that tapping that title starts.
        for ((type, title, url) in listOf(Triple(CollageType.Video, "科学睡眠入门（视频）", "http://media.example/sample/208.MP4"),
                Triple(CollageType.Audio, "助眠白噪音（音频）", "http://media.example/sample/bg.mp3"))) {
            val courses = list(type)
            assertEquals(title, titles(courses)[0])
            courses.performItemClick(null, 0, 1)
            val intent = waitStarted(activity)
            assertEquals(url, intent.getStringExtra("url"))
            // Building VideoPlayerActivity from the captured Intent checks that the player starts
            // with that url.
            start(VideoPlayerActivity::class.java, intent)
        }
    }

    /**
     * found is kept outside the lambda because waitUntil only sees a Boolean; the loop fails after
     * ten seconds if no child ever has a list with rows that passes match.
     */
    private fun <T : View> page(pager: View, match: (T) -> Boolean): T {
        var found: T? = null
        waitUntil {
            val group = pager as android.view.ViewGroup
            found = (0 until group.childCount).map { group.getChildAt(it) as T }.firstOrNull { v ->
                val list = v.findViewById<ListView>(R.id.listView)
                list.adapter != null && list.adapter.count > 0 && match(v)
            }
            found != null
        }
        return found!!
    }

    /**
     * Builds each row view afresh with a null convertView and reads its R.id.title text, so the
     * result follows adapter order; for example, three rows give three strings.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title).text.toString()
    }
}
