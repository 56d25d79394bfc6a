/*
 * Robolectric tests of the club screens, run against the test server behind ServerTest. They cover
 * the paged nearby list with pull-to-refresh, load-more and search, and joining a club and opening
 * its members. They also cover quitting as a member, creating a club with an uploaded cover and
 * dissolving it as creator, and the location stored after a denied permission. Each test logs in
 * first, starts screens with start and follows the intents they launch with waitStarted. Rows are
 * read by asking the adapter for fresh views. ListScreenTest supplies the scroll, drag and toast
 * helpers that these tests share with the mission tests.
 */
package com.melmetra.sdd

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.melmetra.sdd.Entity.Club
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Service.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Date

class ClubTest : ListScreenTest() {
    @Test
    fun listsNearbyClubsPagedAndSearches() {
        login("13800000002")
        // A second user creates 21 clubs at one far-off point. With the three seeded clubs the
        // list then holds 24 rows, more than one 20-row page. The default user logs back in to
        // browse them.
        repeat(21) { KQHttpRequester.getInstance().createClub("远方$it", "", "远", 117.5, 40.5).blockingGet() }
        login()
        val activity = start(ClubActivity::class.java)
        val list = activity.listView
        waitUntil { list.adapter.count > 0 }
        // The seeded clubs come before the far ones, and the first page stops at 20 rows.
        assertEquals(listOf("早睡早起俱乐部", "朝阳夜跑与睡眠", "西城好眠社", "远方0"), titles(list).take(4))
        assertEquals(20, list.adapter.count)

        scrollTo(list, list.adapter.count - 1)
        // A negative dy drags upward at the end of the list, which loads the next page: 20 plus
        // the remaining 4 gives 24 rows.
        drag(activity.refreshLayout, -300f)
        waitUntil { list.adapter.count == 24 }
        scrollTo(list, 0)
        // Dragging down from the top reloads from the first page, so the count falls back to 20.
        drag(activity.refreshLayout, 300f)
        waitUntil { list.adapter.count == 20 }
        assertEquals("早睡早起俱乐部", titles(list)[0])

        // An empty name is refused on the device, and a name with no match leaves the current 20
        // rows in place.
        assertEquals("请输入俱乐部名称!", toastAfter { activity.searchIcon.performClick() })
        activity.searchEditText.setText("无此名")
        assertEquals("未找到匹配的俱乐部!", toastAfter { activity.searchIcon.performClick() })
        assertEquals(20, list.adapter.count)
        activity.searchEditText.setText("好眠")
        activity.searchIcon.performClick()
        // Only one club name contains the searched text, so the list is replaced by a single row.
        waitUntil { list.adapter.count == 1 }
        assertEquals(listOf("西城好眠社"), titles(list))
    }

    @Test
    fun joinsFromListAndOpensMembers() {
        login()
        val clubs = start(ClubActivity::class.java)
        waitUntil { clubs.listView.adapter.count > 0 }
        row(clubs.listView, 0).performClick()
        // waitStarted returns the intent that the row click launched, so the detail screen opens
        // with the club the list passed.
        val detail = start(ClubDetailActivity::class.java, waitStarted(clubs))
        val done = detail.findViewById<Button>(R.id.done)
        assertEquals("早睡早起俱乐部", detail.clubNameTextView.text)
        assertEquals("申请加入", done.text)
        assertEquals("申请加入成功", toastAfter { done.performClick() })
        // The second tap on the same button is refused because the first join went through.
        assertEquals("您已加入该俱乐部", toastAfter { done.performClick() })

        detail.memeberListView.performClick()
        // The member screen opens from the intent that the member row launched, and its adapter is
        // set only once the reply arrives.
        val members = start(ClubMemberActivity::class.java, waitStarted(detail))
        waitUntil { members.listView.adapter != null }
        assertEquals(listOf("夜猫", "早睡", "小眠"), titles(members.listView))

        val uncounted = Club().apply { id = 2; name = "西城好眠社"; brief = "好眠"; creatorId = 3; dreamValue = 5; createAt = Date() } // listed without a member count
        val bare = start(ClubDetailActivity::class.java, Intent().putExtra("detailType", 2).putExtra("ClubDetailActivityClub", uncounted))
        // The test expects "0" in dreamTextView for a club built without a member count, even
        // though its dreamValue is 5.
        assertEquals("0", bare.dreamTextView.text)
    }

    /** A denied location permission stores the default location, without reading the device's. */
    @Test
    fun deniedLocationKeepsTheDefault() {
        // Coordinates are cleared from the stored user and haveGps is off, so any latitude found
        // afterwards was written by the permission handler.
        LocalDao.getInstance(RuntimeEnvironment.getApplication()).saveUser(login().apply { geoLatitude = null; geoLongitude = null })
        UserService.haveGps = false
        val locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // A device location at 31.2, 121.5 is planted so that the assertion can tell the default
        // apart from a read of the device.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        val home = start(MainActivity::class.java) // asks for the permission that the clubs' search needs
        // Both location permissions are reported denied for request code 88.
        home.onRequestPermissionsResult(88, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // The stored latitude must equal 39.9042 exactly (delta 0.0), not the planted 31.2.
        assertEquals(39.9042, LocalDao.getInstance(home).loadUser().geoLatitude, 0.0)
    }

    @Test
    fun myClubQuitsAsMember() {
        login()
        val clubs = start(ClubActivity::class.java)
        // myClubView opens the detail of the club the user has joined.
        clubs.myClubView.performClick()
        val detail = start(ClubDetailActivity::class.java, waitStarted(clubs))
        val done = detail.findViewById<Button>(R.id.done)
        // The label changes to the quit text once the club's reply shows the user as a member.
        waitUntil { done.text == "退出" }
        assertEquals("朝阳夜跑与睡眠", detail.clubNameTextView.text)
        assertEquals("已退出俱乐部「朝阳夜跑与睡眠」", toastAfter { done.performClick() })
        // A successful quit closes the detail screen, and the club screen then reports that the
        // user belongs to no club.
        assertTrue(detail.isFinishing)
        assertEquals("您还未加入任何群!", toastAfter { clubs.myClubView.performClick() })
    }

    @Test
    fun createsClubWithCoverThenDissolvesAsCreator() {
        login()
        val activity = start(ClubCreateActivity::class.java)
        // Without a cover the form stops at the avatar check.
        assertEquals("请上传头像!", toastAfter { activity.doneButton.performClick() })
        activity.coverImageView.performClick()
        val picked = File(activity.cacheDir, "pick.png")
        picked.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 60×40 PNG written to the cache is delivered as the RESULT_OK data for the intent that
        // the cover tap launched.
        shadowOf(activity).receiveResult(waitStarted(activity), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals("请输入俱乐部名称!", toastAfter { activity.doneButton.performClick() }) // checked after the cover's upload
        // No dialog is left showing after the refused submit.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        activity.findViewById<EditText>(R.id.club_name).setText("新建睡眠社")
        activity.findViewById<EditText>(R.id.des).setText("一起早睡")
        assertEquals("创建成功", toastAfter { activity.doneButton.performClick() })
        assertTrue(activity.isFinishing)
        // The server now holds exactly one club with that name and brief, and its avatar URI
        // points at a non-empty file.
        val club = KQHttpRequester.getInstance().searchClub("新建睡眠社").blockingGet().single()
        assertEquals("一起早睡", club.brief)
        assertTrue(File(Uri.parse(club.avatar).path!!).length() > 0)

        // Started with no intent extras, the detail screen is expected to show the new club, with
        // the creator's dissolve label once its reply arrives.
        val detail = start(ClubDetailActivity::class.java)
        val done = detail.findViewById<Button>(R.id.done)
        waitUntil { done.text == "解散群" }
        assertEquals("已解散俱乐部「新建睡眠社」", toastAfter { done.performClick() })
        // After dissolving, a search by the same name finds nothing.
        assertTrue(KQHttpRequester.getInstance().searchClub("新建睡眠社").blockingGet().isEmpty())
    }

    /**
     * getView with a null convertView builds a new row on each call, so rows can be read whether
     * or not the list has laid them out.
     */
    private fun row(list: ListView, i: Int) = list.adapter.getView(i, null, list)

    /**
     * A row's title is the first of the texts that texts finds in it.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map { texts(row(list, it))[0] }
}

/** Gestures and toasts shared by the tests of the paged list screens (clubs, missions). */
abstract class ListScreenTest : ServerTest() {
    /** Scrolls the list to that row and lets it lay out. */
    fun scrollTo(list: ListView, position: Int) {
        list.setSelection(position)
        // Idling the main looper for 100 ms runs the work that setSelection queued, so the list is
        // laid out at the new position before a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun toastAfter(action: () -> Unit): String {
        // The reset makes waitToast return a toast shown by action, not one left over from an
        // earlier step.
        ShadowToast.reset()
        action()
        return waitToast()
    }

    /** A finger drag of dy pixels across the refresh layout: down, two moves, up. */
    fun drag(layout: View, dy: Float) {
        // All four events share t as their down time and are spaced 20 ms apart.
        val t = SystemClock.uptimeMillis()
        for ((i, step) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy / 3, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy).withIndex()) {
            // The touch stays at the layout's horizontal centre and moves from its vertical middle
            // by 0, dy/3, dy and dy. With dy = -300 that is up 100 and then up 300 pixels, a drag
            // toward the top.
            val e = MotionEvent.obtain(t, t + i * 20L, step.first, layout.width / 2f, layout.height / 2f + step.second, 0)
            layout.dispatchTouchEvent(e)
            // Recycling returns the event to MotionEvent's pool once it has been dispatched.
            e.recycle()
        }
    }
}
