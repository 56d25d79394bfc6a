/*
 * Resets a forgotten password by means of an SMS code. Tapping the request-code label runs
 * sendSMS, which checks the phone number and asks the server for a FIND_PWD code. If the server
 * accepts, sendSMS starts cutdownAction, whose countdown blocks new requests while _retainCount is
 * above zero. The done button runs retrieveRegisterCheck, which checks the four fields in a fixed
 * order and passes them to retrieveRegister for hashing and the update call. Both network calls
 * run on an IO thread and show the server's reply or error text as a toast on the main thread.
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
import com.melmetra.sdd.enums.SmsType

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

class ForgetActivity: SDDActivity() {

    lateinit var phoneEditText: EditText

    lateinit var codeEditText: EditText

    lateinit var nPwdEditText: EditText

    lateinit var cPwdEditText: EditText

    lateinit var reqCodeTextView: TextView
    lateinit var doneButton: Button
    lateinit var backView: ImageView
    /**
     * Started by cutdownAction and cancelled when the countdown reaches zero or when the activity
     * is destroyed.
     */
    var _timer: Timer? = null
    /**
     * Seconds left before another code may be requested, and zero means a request is allowed.
     */
    var _retainCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)
        this.phoneEditText = this.findViewById(R.id.phone)
        this.codeEditText = this.findViewById(R.id.code)
        this.nPwdEditText = this.findViewById(R.id.nPwd)
        this.cPwdEditText = this.findViewById(R.id.cPwd)
        this.reqCodeTextView = this.findViewById(R.id.reqCode)
        this.doneButton = this.findViewById(R.id.done)
        this.backView = this.findViewById(R.id.back)
        setEvent()
    }

    fun setEvent() {
        this.reqCodeTextView.setOnClickListener(View.OnClickListener { this@ForgetActivity.sendSMS() })
        this.doneButton.setOnClickListener(View.OnClickListener {
            this@ForgetActivity.retrieveRegisterCheck()
        })
        this.backView.setOnClickListener(View.OnClickListener { this@ForgetActivity.finish() })
    }

    fun sendSMS() {
        // Ignores taps while the countdown is still running.
        if (_retainCount > 0) {
            return
        }
        val phone = this.phoneEditText.text.toString()
        // Only a minimum length is checked: 10 characters are rejected, while 11 or more pass.
        if (phone.length < 11) {
            Toast.makeText(this, "手机号码格式错误!", Toast.LENGTH_SHORT).show()
            return
        }

        KQHttpRequester.getInstance().sendSms(phone, SmsType.FIND_PWD.type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleObserver<String> {
                override fun onSuccess(string: String?) {
                    Toast.makeText(this@ForgetActivity.baseContext, string, Toast.LENGTH_SHORT).show()
                    // The countdown starts only after the server accepts the request, so a failed
                    // send lets the user retry at once.
                    cutdownAction()
                }

                override fun onSubscribe(d: Disposable?) {

                }

                override fun onError(e: Throwable?) {
                    e!!.printStackTrace()
                    Toast.makeText(this@ForgetActivity.baseContext, e.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    fun retrieveRegisterCheck() {
        val phone = this.phoneEditText.text.toString()
        val code = this.codeEditText.text.toString()
        val password = this.nPwdEditText.text.toString()
        val cPassword = this.cPwdEditText.text.toString()

        // The mismatch check runs first, so two empty password fields pass it and are caught by
        // the last branch instead.
        if (cPassword != password) {
            Toast.makeText(this@ForgetActivity.baseContext, "确认密码不一致!", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.isEmpty(phone)) {
            Toast.makeText(this@ForgetActivity.baseContext, "手机号码不能为空!", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.isEmpty(code)) {
            Toast.makeText(this@ForgetActivity.baseContext, "验证码不能为空!", Toast.LENGTH_SHORT).show()
            return
        } else if (StringUtils.isEmpty(password)) {
            Toast.makeText(this@ForgetActivity.baseContext, "密码不能为空!", Toast.LENGTH_SHORT).show()
            return
        }

        this.retrieveRegister(phone, code, password)
    }

    fun retrieveRegister(phone: String, code: String, password: String) {
        // The server expects the upper-cased double MD5 of the password
        val pwd = MD5Utils.md5(MD5Utils.md5(password)).toUpperCase()

        KQHttpRequester.getInstance().updatePasswordByCode(phone, code, pwd)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleObserver<String> {
                override fun onSuccess(string: String?) {
                    // Success only shows the server's text, and the screen stays open.
                    Toast.makeText(this@ForgetActivity.baseContext, string, Toast.LENGTH_SHORT).show()
                }

                override fun onSubscribe(d: Disposable?) {

                }

                override fun onError(e: Throwable?) {
                    e!!.printStackTrace()
                    Toast.makeText(this@ForgetActivity.baseContext, e.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Counts down 60 seconds on the request-code button before a new code can be sent
    fun cutdownAction() {
        // The guard is repeated here so that a call made during a running countdown cannot restart
        // it at 60.
        if (_retainCount > 0) {
            return
        }

        if (_timer != null) {
            _timer!!.cancel()
        }

        // The task first runs with no delay, so the label shows 59 at once and then one less each
        // second. The tick that reaches 0, about 59 seconds later, restores the original label and
        // cancels the timer.
        _retainCount = 60
        _timer = Timer()
        _timer!!.schedule(object: TimerTask() {
            override fun run() {
                _retainCount--
                this@ForgetActivity.runOnUiThread(object: Runnable {
                    override fun run() {
                        reqCodeTextView.text = "重发 (" + _retainCount + ")"
                        if (_retainCount <= 0) {
                            reqCodeTextView.text = "获取验证码"
                            if (_timer != null) {
                                _timer!!.cancel()
                            }
                        }
                    }
                })
            }
        }, 0, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops further ticks from touching the label after the activity is gone.
        _timer?.cancel()
    }
}
