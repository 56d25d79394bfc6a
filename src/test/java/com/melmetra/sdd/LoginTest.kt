package com.melmetra.sdd

import android.app.Activity
import android.widget.EditText
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Utils.ClickUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : ServerTest() {
    @Test
    fun logsInAndOpensMain() {
        val activity = start(LoginActivity::class.java)
        assertEquals(listOf("", ""), listOf(R.id.username, R.id.password).map { activity.findViewById<EditText>(it).text.toString() })
        tapLogin(activity, PHONE, PASSWORD)
        assertEquals(MainActivity::class.java.name, waitStarted(activity).component!!.className)
        assertEquals("登陆成功", waitToast())
    }

    /** Under 6 characters is refused on the device: the toast is there before any reply could arrive. */
    @Test
    fun refusesShortInputWithoutARequest() {
        val activity = start(LoginActivity::class.java)
        tapLogin(activity, PHONE, "12345")
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** The server's refusal is toasted; resCatch only raises on a message other than "会话错误", so the stored user stays. */
    @Test
    fun wrongPasswordShowsTheRefusalAndKeepsTheStoredUser() {
        login()
        val activity = start(LoginActivity::class.java)
        tapLogin(activity, PHONE, "654321")
        assertEquals("用户名或密码错误", waitToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(PHONE, LocalDao.getInstance(activity).loadUser().phone)
    }

    /** Types and taps log in; ClickUtils' last tap time is cleared so that a tap from an earlier test isn't taken for a double tap. */
    private fun tapLogin(activity: Activity, phone: String, password: String) {
        activity.findViewById<EditText>(R.id.username).setText(phone)
        activity.findViewById<EditText>(R.id.password).setText(password)
        ClickUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        activity.findViewById<android.view.View>(R.id.login).performClick()
    }
}
