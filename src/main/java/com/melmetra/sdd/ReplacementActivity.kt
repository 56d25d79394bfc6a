/*
 * Shows a form for an address, amount, password and verification code, above a scrolling list that
 * holds a title and instruction lines. onCreate binds the views, makes the back button finish the
 * screen and the code button call cutdownAction, then fills scrollLayout through addTitle and
 * addDetail. cutdownAction counts _retainCount down from 60 on a Timer thread and posts each label
 * update to the UI thread; onDestroy cancels that timer.
 */
package com.melmetra.sdd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

class ReplacementActivity : SDDActivity() {

    lateinit var scrollLayout: LinearLayout // 滚动层
    // 返回
    lateinit var backView: ImageView

    // 获取验证码
    var _retainCount = 0
    lateinit var reqCodeTextView: TextView
    var _timer: Timer? = null

    // 用户信息
    lateinit var userInfoTextView: TextView // 用户信息
    lateinit var candiesInfoTextView: TextView // 用户糖果信息

    // 表单
    lateinit var addressEditText: EditText // 地址
    lateinit var candiesNumberEditText: EditText //数量
    lateinit var passwordEditText: EditText // 密码
    lateinit var codeEditText: EditText // 验证码

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replacement)

        scrollLayout = findViewById(R.id.scroll_layout)

        // 用户信息
        userInfoTextView = findViewById(R.id.user_info)
        candiesInfoTextView = findViewById(R.id.candies_info)

        // 表单
        addressEditText = findViewById(R.id.address)
        candiesNumberEditText = findViewById(R.id.candies)
        passwordEditText = findViewById(R.id.password)
        codeEditText = findViewById(R.id.code)

        // 验证码
        reqCodeTextView = findViewById(R.id.reqCode)

        // 返回
        backView = findViewById(R.id.back)
        backView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // 获取验证码
        reqCodeTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cutdownAction() // 倒计时时间
            }
        })


        addTitle("置换说明")
            // Appends 100 detail rows, numbered 1、 through 100、, each with the same text.
            for (i in 1..100) {
                addDetail("${i}、用户置换前，请核对目标地址，一经置换不可退回")
            }
    }

    /**
     * 设置获取验证码
     */
    fun cutdownAction() {
        // Ignores taps while a countdown is still running, so repeated taps cannot start a second
        // timer.
        if (_retainCount > 0) {
            return
        }
        _timer?.cancel()
        _retainCount = 60
        _timer = Timer()
        // Delay 0 and period 1000 ms: the first tick fires at once, so the label reads 重发 (59)
        // right away and reaches 0 on the sixtieth tick, about 59 seconds later.
        _timer?.schedule(object : TimerTask() {
            override fun run() {
                _retainCount -= 1
                runOnUiThread(object : Runnable{
                    override fun run() {
                        reqCodeTextView.setText("重发 (${_retainCount})")
                        // At zero the label returns to 获取验证码 and the timer stops, leaving
                        // _retainCount at 0 so the guard in cutdownAction allows a new countdown.
                        if (_retainCount <= 0) {
                            reqCodeTextView.setText("获取验证码")
                            _timer?.cancel()
                        }
                    }

                })
            }
        }, 0, 1 * 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        _timer?.cancel()
    }

    fun addTitle(title: String) {
        val titleTextView = getTitleTextView()
        titleTextView.text = title
        scrollLayout.addView(titleTextView)
    }

    fun addDetail(str: String) {
        val subTextView = getSubTextView()
        subTextView.text = str
        scrollLayout.addView(subTextView)
    }

    fun getTitleTextView(): TextView {
        // The item layout's root must be a TextView, or the cast below throws ClassCastException.
        var titleTextView = LayoutInflater.from(this).inflate(R.layout.item_title, null)
        return titleTextView as TextView
    }

    fun getSubTextView(): TextView {
        var subTextView = LayoutInflater.from(this).inflate(R.layout.item_text, null)
        return subTextView as TextView
    }



}
