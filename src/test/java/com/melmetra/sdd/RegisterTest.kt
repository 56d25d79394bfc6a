/*
 * Exercises RegisterActivity from end to end: the SMS code request and its resend countdown,
 * accepting the agreement through ProtocolActivity, the client checks in their order, and the
 * server's refusals. lastCode reads back the code the server really sent, so a test can type a
 * valid one. fill sets every field in one step and writes the password into both password boxes. A
 * successful registration is confirmed by logging in through KQHttpRequester with the hashed new
 * password.
 */
package com.melmetra.sdd

import com.melmetra.sdd.Network.KQHttpRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RegisterTest : ServerTest() {
    /**
     * This number differs from the seeded PHONE, so it can register; the refusal test uses PHONE
     * for the already-registered case.
     */
    private val phone = "13900000001"

    @Test
    fun registersWithSmsCodeAndInviteCodeAndOpensMain() {
        val activity = start(RegisterActivity::class.java)
        activity.phoneEditText.setText(phone)
        activity.reqCodeTextView.performClick()
        assertEquals("验证码已发送至$phone", waitToast())
        waitUntil { activity.reqCodeTextView.text.startsWith("重发") }
        // The label is read right after it first appears, so both 59 and 58 are accepted in case
        // one tick has passed.
        assertTrue(activity.reqCodeTextView.text.toString() in listOf("重发 (59)", "重发 (58)"))
        // After _retainCount is set to 1, the label is expected back at its initial text within
        // waitUntil's ten-second limit.
        activity._retainCount = 1
        waitUntil { activity.reqCodeTextView.text.toString() == "获取验证码" }

        activity.protocolTextView.performClick()
        // The agreement is accepted the way a device would deliver it: the protocol screen's
        // result code and Intent are handed back for the request that opened it.
        val request = shadowOf(activity).nextStartedActivity
        val protocol = start(ProtocolActivity::class.java, request)
        protocol.doneButton.performClick()
        shadowOf(activity).receiveResult(request, shadowOf(protocol).resultCode, shadowOf(protocol).resultIntent)

        fill(activity, phone, server.lastCode(phone, "0"), "abcdef", "1")
        activity.registerButton.performClick()
        // A successful registration goes to MainActivity, identified here by the component class
        // name.
        assertEquals(MainActivity::class.java.name, waitStarted(activity).component!!.className)
        assertEquals("注册成功!", ShadowToast.getTextOfLatestToast())
        // blockingGet throws if the login is refused, so this passes only if the account exists
        // with the password "abcdef".
        assertEquals(phone, KQHttpRequester.getInstance().login(phone, hash("abcdef")).blockingGet().phone)
    }

    /** The mismatch is checked first, then phone, SMS code, invite code, password, agreement; one toast each tap. */
    @Test
    fun checksTheFormInOrder() {
        val activity = start(RegisterActivity::class.java)
        // Toasts are reset before each tap, and exactly one toast is then required, so a tap that
        // reported two problems would fail.
        fun expect(toast: String) {
            ShadowToast.reset()
            activity.registerButton.performClick()
            assertTrue(toast, ShadowToast.showedToast(toast))
            assertEquals(1, ShadowToast.shownToastCount())
        }
        // The confirm box is still empty here, so the mismatch is reported before the empty phone.
        activity.passwordEditText.setText("abcdef")
        expect("确认密码不一致!")
        activity.confirmEditText.setText("abcdef")
        expect("手机号不能为空!")
        activity.phoneEditText.setText(phone)
        expect("验证码不能为空!")
        activity.codeEditText.setText("123456")
        expect("邀请码不能为空!")
        // fill writes the same value to both password boxes, so an empty password passes the
        // mismatch check and reaches the empty-password message.
        fill(activity, phone, "123456", "", "1")
        expect("密码不能为空!")
        fill(activity, phone, "123456", "abcdef", "1")
        // Every field is valid now, but the agreement was never ticked, so only that message
        // remains.
        expect("请先阅读并勾选用户协议!")
    }

    @Test
    fun serverRefusesARegisteredPhoneAndAWrongCode() {
        val activity = start(RegisterActivity::class.java)
        // PHONE is already registered, so the code request is refused and no countdown starts.
        activity.phoneEditText.setText(PHONE)
        activity.reqCodeTextView.performClick()
        assertEquals("该手机号已注册", waitToast())
        assertEquals("获取验证码", activity.reqCodeTextView.text.toString())

        // The code is requested straight through the requester, so the server holds a code for
        // phone without the screen's countdown.
        KQHttpRequester.getInstance().sendSms(phone, "0").blockingGet()
        // Adding one modulo 1000000 and padding to six digits always gives a different six-digit
        // code; for example, 999999 becomes 000000 and 000123 becomes 000124.
        val wrong = ((server.lastCode(phone, "0").toInt() + 1) % 1000000).toString().padStart(6, '0')
        fill(activity, phone, wrong, "abcdef", "1")
        // Ticking the agreement lets local validation pass, so the wrong code reaches the server.
        activity.protocolSelectView.performClick()
        activity.registerButton.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // After the refusal, no screen is opened.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun fill(activity: RegisterActivity, phone: String, code: String, password: String, invite: String) {
        activity.phoneEditText.setText(phone)
        activity.codeEditText.setText(code)
        activity.passwordEditText.setText(password)
        activity.confirmEditText.setText(password)
        activity.recommedEditText.setText(invite)
    }
}
