package com.melmetra.sdd

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Service.UserService
import com.melmetra.sdd.Utils.MD5Utils
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sddserver.StubServer

/** Runs each test under Robolectric against a fresh backend stand-in on the app's configured port. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: StubServer
    /** AppStart runs against a server started on its own, per the README. */
    open val inProcessServer = true

    @Before
    fun startServer() {
        if (inProcessServer) server = StubServer.start(StubServer.portSetting())
    }

    @After
    fun stopServer() {
        if (inProcessServer) server.stop()
    }

    /**
     * Logs the seed user in through the app's requester and stores it as LoginActivity does. UserService reads
     * the stored user once per process, and the test process outlives each test's app, so it is set here too.
     */
    fun login(phone: String = PHONE): User {
        val password = hash()
        val user = KQHttpRequester.getInstance().login(phone, password).blockingGet()
        user.password = password
        LocalDao.getInstance(RuntimeEnvironment.getApplication()).saveUser(user)
        UserService.curUser = user
        return user
    }

    /** The password as the app sends it: upper-case double MD5. */
    fun hash(password: String = PASSWORD): String = MD5Utils.md5(MD5Utils.md5(password)).toUpperCase()

    /** Runs the main looper until the condition holds (replies arrive on background threads). */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper for that long, for replies that no condition waits for. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() > end }
    }

    /** Runs the action and fails on what reached RxJava's error handler: a throw in a reply, which on a device ends the app. */
    fun withoutCrashes(action: () -> Unit) {
        val crashes = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        try {
            action()
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    fun waitToast(): String {
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    fun waitStarted(from: Activity): Intent {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent!!
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val PHONE = "13800000000"
        const val PASSWORD = "123456"
    }
}
