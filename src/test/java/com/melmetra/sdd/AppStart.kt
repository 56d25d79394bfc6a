package com.melmetra.sdd

import android.app.Activity
import android.widget.EditText
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Starts the app the way its host does here: LauchActivity under Robolectric, against the backend stand-in
 * already running (see README), printing each screen it reaches. With -Dsdd.phone and -Dsdd.password it
 * types them into the login screen and taps log in. Not part of the test run: `mvn test -Dtest=AppStart`.
 */
class AppStart : ServerTest() {
    override val inProcessServer = false

    @Test
    fun start() {
        var activity: Activity = start(LauchActivity::class.java)
        show(activity)
        activity = Robolectric.buildActivity(Class.forName(waitStarted(activity).component!!.className) as Class<Activity>).setup().get()
        show(activity)
        val phone = System.getProperty("sdd.phone") ?: return
        if (activity !is LoginActivity) return
        activity.findViewById<EditText>(R.id.username).setText(phone)
        activity.findViewById<EditText>(R.id.password).setText(System.getProperty("sdd.password"))
        activity.findViewById<android.view.View>(R.id.login).performClick()
        val main = Robolectric.buildActivity(Class.forName(waitStarted(activity).component!!.className) as Class<Activity>).setup().get()
        show(main)
    }

    /** Prints the screen once its replies had two seconds to arrive. */
    private fun show(activity: Activity) {
        runFor(2000)
        println("== " + activity.javaClass.simpleName + ": " + texts(activity.window.decorView).filter { it.isNotBlank() }.joinToString(" | "))
    }
}
