package com.melmetra.sdd

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class SessionTest : ServerTest() {

    /** Logging in again elsewhere makes the stored token stale: the next call logs out and opens LoginActivity. */
    @Test
    fun staleSessionLogsOutToLogin() {
        login()
        KQHttpRequester.getInstance().login(PHONE, hash()).blockingGet()
        val activity = start(WalletActivity::class.java)
        val intent = waitStarted(activity)
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertNull(LocalDao.getInstance(activity).loadUser())
    }

    /**
     * The server checks the app's signature: keys sorted case-sensitively ("Zone" before "b"), "sign" itself left
     * out, so a body signed by the app is accepted, and the same body with a value changed after signing is refused.
     */
    @Test
    fun serverAcceptsTheAppsSignatureAndRefusesATamperedBody() {
        assertNotNull(login().sessionToken)
        assertNotNull(KQHttpRequester.getInstance().loadUserWallet().blockingGet())

        val body = JSONObject(mapOf("phone" to PHONE, "password" to hash(), "timestamp" to "1", "Zone" to "x",
                "b" to "y", "sign" to "stale"))
        val signature = KQHttpRequester::class.java.getDeclaredMethod("signature", Map::class.java)
                .apply { isAccessible = true }
        body["sign"] = signature.invoke(KQHttpRequester.getInstance(), body)
        assertEquals(true, post("api/login/account", body).getBoolean("successful"))
        body["phone"] = "13800000001"
        assertEquals("签名错误", post("api/login/account", body).getString("message"))
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL("http://127.0.0.1:${server.port()}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toJSONString().toByteArray()) }
        return JSON.parseObject(connection.inputStream.reader().readText())
    }
}
