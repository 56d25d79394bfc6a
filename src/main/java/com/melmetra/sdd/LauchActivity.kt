/*
 * Shows a launch screen and, 1.5 seconds after it becomes visible, picks the next screen. If
 * LocalDao reports no saved login, it opens LoginActivity. Otherwise it resends the stored phone
 * and password through KQHttpRequester on an IO thread, handles the reply on the main thread, and
 * opens MainActivity on success or LoginActivity on error. The Timer is created in onStart and
 * cancelled in onStop, so the delayed check only fires while the screen is started.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

class LauchActivity : SDDActivity() {
    var handler: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_lauch)

    }

    override fun onStart() {
        super.onStart()

        // A new Timer is built on every start because a Timer that has been cancelled cannot
        // schedule again.
        handler = Timer()

        handler?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so login is posted to the UI thread,
                // where it shows toasts and starts activities.
                runOnUiThread { login() }
            }
        }, 1500)
    }

    override fun onStop() {
        super.onStop()
        // Leaving within 1500 ms drops the pending check. A request already sent is not stopped by
        // this.
        handler?.cancel()
    }

    fun login() {


        val hasLogin = LocalDao.getInstance(baseContext).checkIsLogin()
        if (!hasLogin) {
            toLogin()
            return
        }

        val user = LocalDao.getInstance(baseContext).loadUser()
        val httpRequest = KQHttpRequester.getInstance()

        httpRequest.login(user.phone, user.password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<User> {
                    override fun onSubscribe(d: Disposable?) {

                    }

                    override fun onSuccess(resUser: User?) {
                        // The saved password is copied onto the returned user before it is stored,
                        // so the next launch can send it again.
                        resUser!!.password = user.password
                        Toast.makeText(baseContext, "自动登陆成功", Toast.LENGTH_SHORT).show()
                        LocalDao.getInstance(baseContext).saveUser(resUser)
                        toMain()
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        toLogin()
                    }

                })
    }


    fun toLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Calling finish takes the launch screen off the back stack, so Back cannot return to it.
        finish()
    }

    fun toMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
