/*
 * Covers the settings screen: changing the login and pay passwords through ChangePwdActivity, that
 * form's checks, and logging out behind a confirm dialog. openChangePwd taps a settings row and
 * builds ChangePwdActivity from the Intent that row starts. It then checks the title, so the same
 * form serves both passwords, chosen by the row. submit fills all three fields and resets toasts
 * before tapping done, so waitToast returns the reply to that tap. Password changes are confirmed
 * by logging in through KQHttpRequester with the expected hash.
 */
package com.melmetra.sdd

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : ServerTest() {
    @Test
    fun changesLoginPassword() {
        login()
        val form = openChangePwd(R.id.login_layout, "登录密码")
        submit(form, "123456", "654321", "654321")
        assertEquals("修改成功", waitToast())
        // After a successful change, the new-password box is cleared.
        assertEquals("", form.findViewById<EditText>(R.id.new_pwd).text.toString())
        // blockingGet throws on a refused login, so this passes only if the new password now
        // works.
        KQHttpRequester.getInstance().login(PHONE, hash("654321")).blockingGet()
    }

    /** The pay password changes on its own; the old one is checked by the server. */
    @Test
    fun changesPayPasswordOnly() {
        login()
        val form = openChangePwd(R.id.jy_layout, "交易密码")
        submit(form, "123456", "888888", "888888")
        assertEquals("修改成功", waitToast())
        // Reusing 123456 as the old pay password after the change must now fail.
        submit(form, "123456", "999999", "999999")
        assertEquals("原交易密码错误", waitToast())
        // The login password is still 123456, which shows the pay change left it alone.
        KQHttpRequester.getInstance().login(PHONE, hash("123456")).blockingGet()
    }

    /** Old password, then new, then the match, each before anything is sent; a wrong old one is refused. */
    @Test
    fun checksChangePwdInOrder() {
        login()
        // Started without an Intent, which these checks do not need, since each one fires before
        // or at the server.
        val form = start(ChangePwdActivity::class.java)
        // Each case gets one step further: empty old, then empty new, then a confirm one digit
        // short, then a well-formed form whose wrong old password only the server can refuse.
        for ((values, toast) in listOf(listOf("", "", "x") to "请输入旧密码", listOf("123456", "", "x") to "请输入新密码",
                listOf("123456", "654321", "65432") to "两次密码不一致", listOf("000000", "654321", "654321") to "原密码错误")) {
            submit(form, values[0], values[1], values[2])
            assertEquals(toast, waitToast())
        }
    }

    @Test
    fun logsOutAfterConfirm() {
        login()
        val activity = start(SettingActivity::class.java)
        activity.findViewById<View>(R.id.done).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button cancels, so the stored user must still be there.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(LocalDao.getInstance(activity).loadUser() != null)
        activity.findViewById<View>(R.id.done).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val intent = waitStarted(activity)
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The flags are masked, so other flags may be set; only CLEAR_TASK is required.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(LocalDao.getInstance(activity).loadUser())
    }

    /**
     * row picks which password the form edits, and title is the heading the form must then show.
     */
    private fun openChangePwd(row: Int, title: String): ChangePwdActivity {
        val settings = start(SettingActivity::class.java)
        settings.findViewById<View>(row).performClick()
        val form = start(ChangePwdActivity::class.java, waitStarted(settings))
        assertEquals(title, form.findViewById<TextView>(R.id.title).text)
        return form
    }

    private fun submit(form: ChangePwdActivity, old: String, new: String, confirm: String) {
        form.findViewById<EditText>(R.id.origin_pwd).setText(old)
        form.findViewById<EditText>(R.id.new_pwd).setText(new)
        form.findViewById<EditText>(R.id.confirm_pwd).setText(confirm)
        ShadowToast.reset()
        form.findViewById<View>(R.id.done).performClick()
    }

}
