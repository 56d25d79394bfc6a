/*
 * Lets the user change either the login password or the transaction password, depending on the
 * integer "type" intent extra. onCreate binds the views and sets the title and notice for that
 * mode. The done button calls doneAction, which validates the three fields, hashes the old and new
 * passwords and sends them through the matching KQHttpRequester call. The request runs on an IO
 * thread, and its result is handled on the main thread, where a success clears all three fields.
 */
package com.melmetra.sdd

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Utils.MD5Utils
import com.melmetra.sdd.Utils.StringUtils
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ChangePwdActivity : SDDActivity() {

    lateinit var backView: ImageView
    lateinit var doneButton: Button
    lateinit var originEditText: EditText
    lateinit var newEditText: EditText
    lateinit var confirmEditText: EditText
    /**
     * Set once in onCreate: 0 shows the login-password screen and any other value the
     * transaction-password screen, but doneAction sends the transaction request only when the
     * value is exactly 1.
     */
    var type: Int = 0
    lateinit var  titleTextView: TextView
    lateinit var  noticeTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        backView = findViewById(R.id.back)
        backView.setOnClickListener {
            finish()
        }

        doneButton = findViewById(R.id.done)
        doneButton.setOnClickListener {
            doneAction()
        }
        originEditText = findViewById(R.id.origin_pwd)
        newEditText = findViewById(R.id.new_pwd)
        confirmEditText = findViewById(R.id.confirm_pwd)
        titleTextView = findViewById(R.id.title)
        noticeTextView = findViewById(R.id.notice)
        // A missing extra falls back to 0, the login-password mode.
        type = intent.getIntExtra("type", 0)
        if (type == 0) {
            titleTextView.text = "登录密码"
            // INVISIBLE rather than GONE keeps the notice's space in the layout, so the form does
            // not shift between the two modes.
            noticeTextView.visibility = View.INVISIBLE
        } else {
            titleTextView.text = "交易密码"
            noticeTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: empty old password, then
     * empty new password, then new and confirm differing. An empty confirm field is caught only by
     * the mismatch check, since the new password is already known to be non-empty.
     */
    fun doneAction() {
        if (StringUtils.isEmpty(originEditText.text.toString())) {
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show()
            return
        }
        if (StringUtils.isEmpty(newEditText.text.toString())) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show()
            return
        }
        if (newEditText.text.toString() != confirmEditText.text.toString()) {
            Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show()
            return
        }
        // Passwords are sent as an upper-case double MD5 hash
        val newPassword = MD5Utils.md5(MD5Utils.md5(newEditText.text.toString())).toUpperCase()
        val oldPassword = MD5Utils.md5(MD5Utils.md5(originEditText.text.toString())).toUpperCase()
        // The login-password request is the default and is swapped only when type is 1; the
        // subscribe chain below starts whichever one was chosen.
        var single = KQHttpRequester.getInstance().updatePwd(oldPassword, newPassword)
        if (type == 1) {
            single = KQHttpRequester.getInstance().updateJyPwd(oldPassword, newPassword)
        }
        single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<String> {
                override fun onSubscribe(d: Disposable) {

                }
                override fun onSuccess(message: String) {
                    // baseContext is used because `this` inside the anonymous observer refers to
                    // the observer, not the activity.
                    Toast.makeText(baseContext, "修改成功", Toast.LENGTH_SHORT).show()
                    newEditText.text.clear()
                    originEditText.text.clear()
                    confirmEditText.text.clear()
                }
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Shows the exception's own message text to the user, after printing its stack
                    // trace.
                    Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                }
            })
    }
}
