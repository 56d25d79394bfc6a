/*
 * Drives a phone-number registration screen. onCreate binds the views, shows the agreement box
 * unchecked, and setEvent wires the clicks. The code button calls sendSMS, and a successful send
 * starts a countdown that blocks further requests. The register button runs registerCheck, which
 * validates the fields before register submits them. The agreement state in _isProtocolSelect can
 * be set by tapping the box or by a positive result from ProtocolActivity, while _retainCount is
 * shared between the timer thread and sendSMS, and onDestroy cancels the timer.
 */
package com.melmetra.sdd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Local.LocalDao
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

class RegisterActivity : SDDActivity() {

    /**
     * Request code for ProtocolActivity; onActivityResult acts only on results carrying this
     * value.
     */
    val _REQCODE = 1008

    lateinit var backView: ImageView
    lateinit var phoneEditText: EditText
    lateinit var codeEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var confirmEditText: EditText
    lateinit var reqCodeTextView: TextView
    lateinit var recommedEditText: EditText
    lateinit var protocolTextView: TextView
    lateinit var protocolSelectView: ImageView
    lateinit var registerButton: Button

    /**
     * Mirrors the checkbox image; registerCheck refuses to proceed while it is false.
     */
    var _isProtocolSelect = false

    /**
     * Seconds left in the resend countdown; any value above zero makes sendSMS and cutdownAction
     * return early.
     */
    var _retainCount = 0
    var _timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        backView = findViewById(R.id.back)
        phoneEditText = findViewById(R.id.phone)
        codeEditText = findViewById(R.id.code)
        passwordEditText = findViewById(R.id.password)
        confirmEditText = findViewById(R.id.cPwd)
        recommedEditText = findViewById(R.id.recommend)
        reqCodeTextView = findViewById(R.id.reqCode)
        protocolTextView = findViewById(R.id.protocol)
        protocolSelectView = findViewById(R.id.protocol_select)
        registerButton = findViewById(R.id.register)

        // Setting the flag and the image together keeps them consistent from the start.
        setProtocolSelect(false)

        setEvent()
    }

    fun setEvent() {
        backView.setOnClickListener {

            finish()

        }

        reqCodeTextView.setOnClickListener { sendSMS() }

        protocolSelectView.setOnClickListener { setProtocolSelect(!_isProtocolSelect) }

        protocolTextView.setOnClickListener {

            var intent = Intent(this, ProtocolActivity::class.java)
            startActivityForResult(intent, _REQCODE)

        }

        registerButton.setOnClickListener {

            registerCheck()

        }

    }

    /**
     * Changing the selection only through this method keeps the flag and the drawable in step.
     */
    fun setProtocolSelect(select: Boolean) {
        _isProtocolSelect = select
        if (_isProtocolSelect) {
            protocolSelectView.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.protocol_01))
        } else {
            protocolSelectView.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.protocol_00))
        }
    }

    fun sendSMS() {
        if (_retainCount > 0) {
            return
        }

        val phone = phoneEditText.text.toString()

        // Only the length is checked: any input of 11 or more characters is sent, and shorter
        // input shows a toast without making a request.
        if (phone.length < 11) {
            Toast.makeText(this, "手机号码格式错误!", Toast.LENGTH_SHORT).show()
            return
        }

        // The request runs on an IO thread and its result is delivered on the main thread, so the
        // toasts and the countdown start can touch views.
        KQHttpRequester.getInstance().sendSms(phone, SmsType.REGISTER.type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<String> {
            override fun onSuccess(t: String?) {

                Toast.makeText(baseContext, t, Toast.LENGTH_SHORT).show()

                // The countdown starts only after a successful send; on error the button stays
                // usable for an immediate retry.
                cutdownAction()
            }

            override fun onSubscribe(d: Disposable?) {

            }

            override fun onError(e: Throwable?) {

                e!!.printStackTrace()
                Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()

            }

        })

    }

    fun registerCheck() {

        val phone = phoneEditText.text.toString()
        val pwd = passwordEditText.text.toString()
        val cpwd = confirmEditText.text.toString()
        val scode = codeEditText.text.toString()
        val code = recommedEditText.text.toString()

        // Mismatch is checked first, so two empty passwords pass here and are caught by the
        // empty-password check below.
        if (cpwd != pwd) {
            Toast.makeText(baseContext, "确认密码不一致!", Toast.LENGTH_SHORT).show()
            return
        }

        if (StringUtils.isEmpty(phone)) {
            Toast.makeText(baseContext, "手机号不能为空!", Toast.LENGTH_SHORT).show()
            return
        }

        if (StringUtils.isEmpty(scode)) {
            Toast.makeText(baseContext, "验证码不能为空!", Toast.LENGTH_SHORT).show()
            return
        }

        // The invite code is mandatory; an empty field blocks registration.
        if (StringUtils.isEmpty(code)) {
            Toast.makeText(baseContext, "邀请码不能为空!", Toast.LENGTH_SHORT).show()
            return
        }

        if (StringUtils.isEmpty(pwd)) {
            Toast.makeText(baseContext, "密码不能为空!", Toast.LENGTH_SHORT).show()
            return
        }

        if (!_isProtocolSelect) {
            Toast.makeText(baseContext, "请先阅读并勾选用户协议!", Toast.LENGTH_SHORT).show()
            return
        }

        // The argument order differs from the local names: scode is the SMS code and code is the
        // invite code.
        register(phone, scode, pwd, code)

    }

    fun register(phone: String, code: String, password: String, inviteCode: String) {

        // The password is sent as an upper-case double MD5 hash
        var md5Password: String = MD5Utils.md5(MD5Utils.md5(password))
        md5Password = md5Password.toUpperCase()

        KQHttpRequester.getInstance().register(phone, code, inviteCode, md5Password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<User> {
            override fun onSuccess(t: User?) {

                Toast.makeText(baseContext, "注册成功!", Toast.LENGTH_SHORT).show()

                // The returned user is stored locally before MainActivity opens; this activity is
                // not finished, so going back returns to the form.
                LocalDao.getInstance(baseContext).saveUser(t)

                // This assigns the activity's own intent property rather than a new local.
                intent = Intent(baseContext, MainActivity::class.java)
                startActivity(intent)

            }

            override fun onSubscribe(d: Disposable?) {

            }

            override fun onError(e: Throwable?) {

                e!!.printStackTrace()
                Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()

            }

        })

    }

    // Starts a 60 second countdown on the request-code button, unless one is already running
    fun cutdownAction() {
        if (_retainCount > 0) {
            return
        }
        _timer?.cancel()
        _retainCount = 60
        _timer = Timer()
        // With zero delay and a one-second period, the first tick fires at once and the label
        // shows 59 immediately; after the 60th tick the count is 0, the label reverts and the
        // timer is cancelled.
        _timer?.schedule(object : TimerTask() {
            override fun run() {
                _retainCount--
                runOnUiThread({
                    reqCodeTextView.text = "重发 (" + _retainCount + ")"
                    if (_retainCount <= 0) {
                        reqCodeTextView.text = "获取验证码"
                        _timer?.cancel()
                    }
                })
            }
        }, 0L, 1000L)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so no ticks post label updates after the activity is gone.
        _timer?.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == _REQCODE) {
            // Only an explicit true extra checks the box; a false or missing extra leaves the
            // current choice, so this result never unchecks it.
            if (data?.getExtras()?.getBoolean("protocol_result") == true) {
                setProtocolSelect(true)
            }
        }
    }

}
