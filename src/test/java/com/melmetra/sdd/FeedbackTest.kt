/*
 * Tests of the feedback screens against the test server: the history list with its status column,
 * the form's three image slots, the field checks, and how sent feedback appears as waiting in the
 * history. The form is filled through fill and sent with its done button. The result is read back
 * through waitingTitles, which opens the history screen again. Toasts are read with waitToast
 * after ShadowToast.reset, so each check sees the toast of its own click.
 */
package com.melmetra.sdd

import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FeedbackTest : ServerTest() {
    @Test
    fun historyListsFeedbackAndOpensForm() {
        login()
        val activity = start(FeedbackHistoryActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.listView)
        waitUntil { list.adapter != null }
        // Each history row shows a title followed by a status.
        assertEquals(listOf("睡眠时长显示不准确", "已解决"), texts(list.adapter.getView(0, null, list)))
        activity.findViewById<android.view.View>(R.id.done).performClick()
        assertEquals(FeedbackActivity::class.java.name, waitStarted(activity).component!!.className)
    }

    @Test
    fun sendsUpToThreeImages() {
        login()
        val form = start(FeedbackActivity::class.java)
        // Each pick through the add button fills the next empty image slot in turn.
        listOf(R.id.img1, R.id.img2, R.id.img3).forEach {
            TeamProfileTest.pickImage(form, R.id.add)
            assertNotNull(form.findViewById<ImageView>(it).drawable)
        }
        // A fourth add is refused, since all three slots already hold an image.
        form.findViewById<android.view.View>(R.id.add).performClick()
        assertEquals("最多添加三张", waitToast())
        fill(form, "张小眠", PHONE, "闹钟声音太小")
        ShadowToast.reset()
        form.findViewById<android.view.View>(R.id.done).performClick()
        assertEquals("反馈成功", waitToast())
        // A successful send clears the description field, and the feedback then shows in the
        // history as waiting.
        assertEquals("", form.findViewById<EditText>(R.id.des).text.toString())
        assertEquals("闹钟声音太小", waitingTitles().single())

        // Counts the PNG files in filesDir, where each uploaded image is expected to land.
        val uploads = { form.filesDir.listFiles { f -> f.name.endsWith(".png") }!!.size }
        assertEquals(3, uploads())
        // After a send the image slots are empty, so the second, text-only send adds no upload and
        // the count stays at 3.
        assertNull(form.findViewById<ImageView>(R.id.img1).drawable) // the next one starts without the sent images
        fill(form, "张小眠", PHONE, "还有一条")
        ShadowToast.reset()
        form.findViewById<android.view.View>(R.id.done).performClick()
        assertEquals("反馈成功", waitToast())
        assertEquals(3, uploads())
    }

    /** Each empty field is named in order; text with no image still reaches the server. */
    @Test
    fun checksFieldsAndSendsTextOnly() {
        login()
        val form = start(FeedbackActivity::class.java)
        val done = form.findViewById<android.view.View>(R.id.done)
        // The fields are checked in the order name, phone, description. The last entry fills all
        // three and is accepted.
        for ((values, toast) in listOf(listOf("", PHONE, "x") to "请输入姓名", listOf("张小眠", "", "x") to "请输入手机号码",
                listOf("张小眠", PHONE, "") to "请输入问题描述", listOf("张小眠", PHONE, "没有图片的反馈") to "反馈成功")) {
            fill(form, values[0], values[1], values[2])
            ShadowToast.reset()
            done.performClick()
            assertEquals(toast, waitToast())
        }
        assertEquals("没有图片的反馈", waitingTitles().single())
    }

    private fun fill(form: FeedbackActivity, name: String, phone: String, des: String) {
        form.findViewById<EditText>(R.id.username).setText(name)
        form.findViewById<EditText>(R.id.phone).setText(phone)
        form.findViewById<EditText>(R.id.des).setText(des)
    }

    /** The titles that the history screen shows as waiting. */
    private fun waitingTitles(): List<String> {
        val history = start(FeedbackHistoryActivity::class.java)
        val list = history.findViewById<ListView>(R.id.listView)
        waitUntil { list.adapter != null }
        // Keeps the rows whose second text is the waiting status and returns their first text, the
        // title.
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }
                .filter { it[1] == "等待中..." }.map { it[0] }
    }
}
