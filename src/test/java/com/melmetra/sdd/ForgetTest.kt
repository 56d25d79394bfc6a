/*
 * Tests of the password reset screen. An SMS code is requested and read back from the test server
 * through server.lastCode, then used with a new password of 654321. The success test confirms the
 * reset by logging in with hash("654321"). The refusal test checks an unregistered phone and a
 * code known to be wrong, after which the old password still logs in.
 */
package com.melmetra.sdd

import com.melmetra.sdd.Network.KQHttpRequester
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ForgetTest : ServerTest() {
    @Test
    fun resetsThePasswordWithAnSmsCode() {
        val activity = start(ForgetActivity::class.java)
        activity.phoneEditText.setText(PHONE)
        activity.reqCodeTextView.performClick()
        assertEquals("验证码已发送至$PHONE", waitToast())
        waitUntil { activity.reqCodeTextView.text.startsWith("重发") }
        // The resend countdown is cancelled so its timer stops ticking once the label has changed.
        activity._timer?.cancel()

        fill(activity, server.lastCode(PHONE, "1"))
        activity.doneButton.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "密码已重置" }
        assertEquals(PHONE, KQHttpRequester.getInstance().login(PHONE, hash("654321")).blockingGet().phone)
    }

    @Test
    fun serverRefusesAnUnknownPhoneAndAWrongCode() {
        val activity = start(ForgetActivity::class.java)
        activity.phoneEditText.setText("13900000009")
        activity.reqCodeTextView.performClick()
        assertEquals("该手机号未注册", waitToast())
        // After the refusal the button keeps its original label and no countdown starts.
        assertEquals("获取验证码", activity.reqCodeTextView.text.toString())

        KQHttpRequester.getInstance().sendSms(PHONE, "1").blockingGet()
        // Adding 1 modulo 1000000 and padding to six digits always gives a different six-digit
        // code; for example, 999999 becomes "000000".
        fill(activity, ((server.lastCode(PHONE, "1").toInt() + 1) % 1000000).toString().padStart(6, '0'))
        activity.doneButton.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        login() // the old password still works
    }

    private fun fill(activity: ForgetActivity, code: String) {
        activity.phoneEditText.setText(PHONE)
        activity.codeEditText.setText(code)
        activity.nPwdEditText.setText("654321")
        activity.cPwdEditText.setText("654321")
    }
}
