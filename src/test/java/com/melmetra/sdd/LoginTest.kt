package com.melmetra.sdd

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : ServerTest() {
    @Test
    fun logsInAndOpensMain() {
        val activity = start(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.username).setText(PHONE)
        activity.findViewById<EditText>(R.id.password).setText(PASSWORD)
        activity.findViewById<android.view.View>(R.id.login).performClick()
        assertEquals(MainActivity::class.java.name, waitStarted(activity).component!!.className)
        assertEquals("登陆成功", waitToast())
    }
}
