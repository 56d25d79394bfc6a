/*
 * Tests of the launch screen's routing. A stored user is logged in again and MainActivity opens.
 * No stored user, or one whose stored password the server refuses, leads to LoginActivity.
 */
package com.melmetra.sdd

import com.melmetra.sdd.Local.LocalDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LaunchTest : ServerTest() {
    @Test
    fun storedLoginLogsInAgainAndOpensMain() {
        val token = login().sessionToken
        val activity = start(LauchActivity::class.java)
        assertEquals(MainActivity::class.java.name, waitStarted(activity).component!!.className)
        assertEquals("自动登陆成功", ShadowToast.getTextOfLatestToast())
        // The automatic login stores a fresh session token, different from the one the first login
        // gave.
        assertNotEquals(token, LocalDao.getInstance(activity).loadUser().sessionToken)
    }

    @Test
    fun opensLoginWithoutAStoredLoginOrWhenItIsRefused() {
        var activity = start(LauchActivity::class.java)
        assertEquals(LoginActivity::class.java.name, waitStarted(activity).component!!.className)

        val user = login()
        // A stored password of 32 zeros is refused by the server, so launch falls back to the
        // login screen.
        user.password = "0".repeat(32)
        LocalDao.getInstance(activity).saveUser(user)
        activity = start(LauchActivity::class.java)
        assertEquals(LoginActivity::class.java.name, waitStarted(activity).component!!.className)
    }
}
