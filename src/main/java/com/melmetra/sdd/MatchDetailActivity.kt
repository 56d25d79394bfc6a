/*
 * Shows the details of one match passed in through the intent and lets the user sign up for it.
 * onCreate reads the serialized Activity and a status code, binds the views and click handlers,
 * then calls updateParams. updateParams fills the header text views and appends title and detail
 * rows to the scroll layout. A status of 2 marks the match as already joined: the button is greyed
 * out and its taps do nothing. Any other status lets the button call signUp, which sends the
 * request off the main thread.
 */
package com.melmetra.sdd

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.Activity
import com.melmetra.sdd.Entity.UserActivity
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Utils.DateUtils

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MatchDetailActivity: SDDActivity() {
    lateinit var coverImageView: ImageView
    lateinit var bmTimeTextView: TextView
    lateinit var lotteryTimeTextView: TextView
    lateinit var challengeTimeTextView: TextView
    lateinit var scrollLayout: LinearLayout
    lateinit var matchNameTextView: TextView
    lateinit var bmRequireTextView: TextView
    lateinit var smTextView: TextView
    lateinit var doneButton : Button
    /**
     * Defaults to 1 when the intent has no "status" extra; only the value 2 changes behaviour in
     * this class.
     */
    var status = 1
    lateinit  var gameInfo: Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_match_detail)
        // The cast throws if the "gameInfo" extra is missing or is not an Activity, so the caller
        // must always supply it.
        gameInfo = intent.getSerializableExtra("gameInfo") as Activity
        status = intent.getIntExtra("status", 1)

        coverImageView = findViewById(R.id.cover)
        matchNameTextView = findViewById(R.id.match_name)
        bmRequireTextView = findViewById(R.id.bm_require)
        bmTimeTextView = findViewById(R.id.bm_time)
        lotteryTimeTextView = findViewById(R.id.lottery_time)
        challengeTimeTextView = findViewById(R.id.challeng_time)
        scrollLayout = findViewById(R.id.scroll_layout)
        doneButton = findViewById(R.id.done)
        smTextView = findViewById(R.id.sm_btn)

        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        doneButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The field is read at tap time, so whatever value it holds then decides whether
                // signUp runs.
                if(status == 2){
                    //报名过了
                    return
                }else {
                    signUp()
                }
            }
        })

        smTextView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@MatchDetailActivity, ProtocolActivity::class.java)
                startActivity(intent)
            }
        })
        // Must run after gameInfo and every lateinit view above are assigned, because it reads all
        // of them.
        updateParams()
    }

    fun updateParams(){
        if(status == 2){
            doneButton.text = "已报名"
            doneButton.setBackgroundColor(Color.GRAY)
        }

        addTitle("赛事规则")

        // The same role text appears twice: as the detail row under the first title and in the
        // bm_require text view.
        var rules = gameInfo.role
        addDetail(rules)

        addTitle("奖品设置")
        bmTimeTextView.text = "报名时间: ${DateUtils.format(gameInfo.signStart)}"
        bmRequireTextView.text = "报名规则: ${gameInfo.role}"
        lotteryTimeTextView.text = "抽奖时间: ${DateUtils.format(gameInfo.drawTime)}"
        challengeTimeTextView.text = "挑战时间: ${DateUtils.format(gameInfo.startDate)}"
        matchNameTextView.text = gameInfo.title
    }

    fun addTitle(title : String){
        val titleView = getTitleTextView()
        titleView.setText(title)
        scrollLayout.addView(titleView)
    }

    fun addDetail(str : String){
        val subView = getSubTextView()
        subView.text = str
        scrollLayout.addView(subView)
    }

    fun getTitleTextView() : TextView{
        // Inflating with a null parent drops the item root's layout params, so addView applies the
        // LinearLayout's default params instead.
        return LayoutInflater.from(this).inflate(R.layout.item_title, null) as TextView
    }

    fun getSubTextView() : TextView{
        return LayoutInflater.from(this).inflate(R.layout.item_text, null) as TextView
    }


    fun signUp(){
        // Subscribing on the io scheduler keeps the network call off the main thread, and
        // observing on the main thread lets the callbacks show toasts.
        KQHttpRequester.getInstance().signUp(gameInfo.id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<UserActivity>{
            override fun onSubscribe(d: Disposable?) {

            }

            override fun onSuccess(t: UserActivity?) {
                Toast.makeText(baseContext, "报名成功...", Toast.LENGTH_SHORT).show()

            }

            override fun onError(e: Throwable?) {
                // The !! throws a NullPointerException if the error is delivered as null.
                e!!.printStackTrace()
                Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
            }

        })


    }
}
