/*
 * Checks team figures, profile editing, identity certification, and the exchange screen's
 * certification prompt, each against the seeded backend. Image choices go through pickImage, which
 * taps a view, takes the Intent started for a result, and answers it with a newly written PNG, so
 * the screens receive a real file URI. openCertification reaches IdentityAuthActivity through the
 * profile screen's own Intent once the status text has loaded. The locked state after a submission
 * is read the same way.
 */
package com.melmetra.sdd

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.melmetra.sdd.Network.KQHttpRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class TeamProfileTest : ServerTest() {
    @Test
    fun myTeamShowsFiguresAndMembers() {
        login()
        val activity = start(MyTeamActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.listView)
        // The figures arrive with the reply, so the wait also requires the member count text, not
        // just the adapter.
        waitUntil { list.adapter != null && activity.findViewById<TextView>(R.id.team_people_count).text == "2" }
        // user 2 (dream 20) was invited by user 1 and invited user 3 (dream 8)
        assertEquals(listOf("28.0", "28.0", "0.0"), listOf(R.id.team_dream, R.id.hero_dream, R.id.union_dream)
                .map { activity.findViewById<TextView>(it).text.toString() })
        // Only the direct invitee appears as a row.
        assertEquals(1, list.adapter.count)
        val row = texts(list.adapter.getView(0, null, list))
        // containsAll ignores order and any extra texts; texts skips views that are not VISIBLE,
        // so hidden labels do not count.
        assertTrue(row.toString(), row.containsAll(listOf("夜猫", "ID: 2", "团队美梦度 8.0", "1")))
    }

    @Test
    fun profileSavesEditedFieldsSexAndAvatar() {
        login()
        val activity = start(IdentityInfoActivity::class.java)
        val nickname = activity.findViewById<EditText>(R.id.nickname)
        // The status text appears only once the profile reply has filled the form, so the nickname
        // check below sees server data.
        waitUntil { activity.findViewById<TextView>(R.id.auth_status).text == "未认证" }
        assertEquals("小眠", nickname.text.toString())
        assertEquals("男", activity.findViewById<TextView>(R.id.sex).text)
        nickname.setText("大眠")
        activity.findViewById<View>(R.id.sex_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing list item 1 shows the second label, and it comes back from the server as sex 2.
        shadowOf(dialog.listView).performItemClick(1)
        assertEquals("女", activity.findViewById<TextView>(R.id.sex).text)
        pickImage(activity, R.id.avatar)
        activity.findViewById<View>(R.id.done).performClick()
        assertEquals("提交成功", waitToast())
        val user = KQHttpRequester.getInstance().fetchUser().blockingGet()
        assertEquals("大眠", user.nickname)
        assertEquals(2, user.sex)
        // pickImage writes a .png file and passes its file URI, so the saved avatar keeps that
        // scheme and extension.
        assertTrue(user.avatar, user.avatar.startsWith("file:") && user.avatar.endsWith(".png"))
    }

    @Test
    fun certificationSubmitsThenShowsLocked() {
        login()
        val auth = openCertification()
        val done = auth.findViewById<Button>(R.id.done)
        // Before any submission, the button is enabled.
        assertTrue(done.isEnabled)
        listOf(R.id.name to "张小眠", R.id.identity to "110101199001011234", R.id.bank_name to "张小眠",
                R.id.bank_number to "6222020000000000", R.id.alipay to PHONE)
                .forEach { (id, text) -> auth.findViewById<EditText>(id).setText(text) }
        pickImage(auth, R.id.img1)
        done.performClick()
        // With only img1 chosen, submission is refused locally, and that toast is the whole reply.
        assertEquals("身份证正反面不能为空", waitToast())
        pickImage(auth, R.id.img2)
        ShadowToast.reset()
        done.performClick()
        assertEquals("提交成功", waitToast())
        ShadowToast.reset()
        done.performClick() // submitted again: sent once more, with both new images
        assertEquals("提交成功", waitToast())
        // runFor leaves time for a late second reply; after the reset, exactly one toast means the
        // third tap produced one reply.
        runFor(500)
        assertEquals(1, ShadowToast.shownToastCount())

        val locked = openCertification()
        val lockedDone = locked.findViewById<Button>(R.id.done)
        // The button text changes only after the status reply, so the check waits for it before
        // testing enabled states.
        waitUntil { lockedDone.text == "审核中" }
        // Both the button and the first image view must be disabled for the check to pass.
        assertFalse(lockedDone.isEnabled || locked.findViewById<View>(R.id.img1).isEnabled)
        assertEquals("110101199001011234", locked.findViewById<EditText>(R.id.identity).text.toString())
    }

    @Test
    fun exchangePublishAsksForCertification() {
        val host = Robolectric.buildActivity(SDDActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so the publish view can be found on the next
        // line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ExchangeFragment()).commitNow()
        host.findViewById<View>(R.id.publish).performClick()
        // No login or certification comes before the tap, and the prompt is expected.
        assertEquals("请先实名认证", waitToast())
    }

    /** Opens IdentityAuthActivity the way the profile screen does, once it shows the cert status. */
    private fun openCertification(): IdentityAuthActivity {
        val info = start(IdentityInfoActivity::class.java)
        waitUntil { info.findViewById<TextView>(R.id.auth_status).text.isNotEmpty() }
        info.findViewById<View>(R.id.auth_layout).performClick()
        val intent = waitStarted(info)
        assertEquals(IdentityAuthActivity::class.java.name, intent.component!!.className)
        return start(IdentityAuthActivity::class.java, intent)
    }

    companion object {
        /** Taps the view, then answers the picker's chooser with a small image file. */
        fun pickImage(activity: Activity, viewId: Int) {
            activity.findViewById<View>(viewId).performClick()
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            // The nanoTime suffix gives each pick its own file, so a second pick never overwrites
            // the first.
            val file = File(activity.cacheDir, "pick${System.nanoTime()}.png")
            // PNG compression is lossless, so the quality argument of 100 has no effect; the 80×60
            // bitmap is only there to make a valid image.
            file.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The chooser is answered as a device would: RESULT_OK with the file's URI as the
            // data.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }
}
