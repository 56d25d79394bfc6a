/*
 * Takes a name and password and rejects either one if it is under six characters. It then hashes
 * the password with MD5 twice, upper-cases it and sends it with the name through KQHttpRequester.
 * On success it stores the returned user with that hashed password attached, which LauchActivity
 * later resends unchanged, and opens MainActivity. On failure it shows the error message.
 * showLoading and dismissLoading bracket the request. The other two links open ForgetActivity and
 * RegisterActivity.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Utils.ClickUtils
import com.melmetra.sdd.Utils.MD5Utils

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LoginActivity : SDDActivity() {

    lateinit var userEditText: EditText
    lateinit var pwdEditText: EditText
    lateinit var forgetView: TextView
    lateinit var loginView: TextView
    lateinit var registerView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        userEditText = findViewById(R.id.username)
        pwdEditText = findViewById(R.id.password)
        forgetView = findViewById(R.id.forget)
        loginView = findViewById(R.id.login)
        registerView = findViewById(R.id.register)

        setEvent()
    }

    fun setEvent() {
        forgetView.setOnClickListener { v ->
            val intent = Intent(this, ForgetActivity::class.java)
            startActivity(intent)
        }

        loginView.setOnClickListener { v ->
            if (ClickUtils.isFastClick()) {
                return@setOnClickListener
            }
            val userName = userEditText.text
            val password = pwdEditText.text
            // The lengths are counted on the field text. For example, a five-character password
            // gets the generic toast and no request is sent.
            if (userName.length < 6 || password.length < 6) {
                Toast.makeText(this, "用户名或密码错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            showLoading()
            login(userName.toString(), password.toString())
        }

        registerView.setOnClickListener { v ->
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
    }

    fun login(phone: String, password: String) {
        // The typed text is never sent or stored. Only this double hash, upper-cased on the next
        // line, is used for both, so changing the hashing also changes what automatic login sends.
        var newPassWord = MD5Utils.md5(MD5Utils.md5(password));

        newPassWord = newPassWord.toUpperCase()
        val httpRequester = KQHttpRequester.getInstance()
        httpRequester.login(phone, newPassWord).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<User> {
                    override fun onSubscribe(d: Disposable?) {

                    }

                    override fun onSuccess(user: User?) {
                        // The hashed form is stored, not the typed password, because LauchActivity
                        // sends the stored value without hashing it again.
                        user!!.password = newPassWord
                        Toast.makeText(baseContext, "登陆成功", Toast.LENGTH_SHORT).show()
                        LocalDao.getInstance(baseContext).saveUser(user)
                        // toMain does not call finish, so this screen stays on the back stack
                        // under MainActivity.
                        toMain()
                        dismissLoading()
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        dismissLoading()
                        // e.message may be null, and then the toast shows no text.
                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()

                    }

                })

    }

    fun toMain() {

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }
}
