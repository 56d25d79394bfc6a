/*
 * Runs the app's main screen, which shows a sleep duration count read from a record file, a
 * start/stop sleep button, wallet values fetched over the network and links to other screens.
 * onCreateView binds the views, wires the click handlers, requests the wallet and starts two
 * timers: one spins the circle images and one refreshes the duration every ten seconds. The
 * sleeping state is kept per user in ACache as "1" or "0", and the SleepManager service is started
 * or stopped to match it. Both timers are cancelled in onDestroyView, and showing the fragment
 * again after it was hidden reloads the wallet.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.PayWallet
import com.melmetra.sdd.Local.ACache
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Service.UserService
import com.melmetra.sdd.SleepAnalysis.SleepManager
import com.melmetra.sdd.SleepAnalysis.SleepRecord

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

class MainFragment : Fragment() {
    /**
     * All views are bound in onCreateView, so reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sleepTimeTextView : TextView
    lateinit var startTextView : TextView
    lateinit var sleepTitleTextView : TextView
    lateinit var missionLayout : RelativeLayout
    lateinit var clubLayout : RelativeLayout
    lateinit var notificationLayout : RelativeLayout
    lateinit var businessCollageLayout : RelativeLayout
    lateinit var candiesTextView : TextView
    lateinit var healthTextView : TextView
    lateinit var dreamTextView : TextView
    lateinit var mainCircle : ImageView
    lateinit var subCircle : ImageView

    /**
     * A cancelled Timer cannot be scheduled again, so a recreated view gets new timers from
     * onCreateView.
     */
    var _timer : Timer? = null
    var _sleepTimer : Timer? = null

    /**
     * Finds the current and previous record files and reads them.
     */
    lateinit var sleepRecord : SleepRecord
    /**
     * Holds the per-user flag under the key "<user id>IsSleeping".
     */
    lateinit var acache : ACache

    /**
     * Number of entries in the last record array read, or 0 when none could be read.
     */
    var _sleepTime = 0
    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        sleepTimeTextView = view.findViewById(R.id.sleep)
        startTextView = view.findViewById(R.id.start)
        sleepTitleTextView = view.findViewById(R.id.sleep_des)
        candiesTextView = view.findViewById(R.id.candies)
        healthTextView = view.findViewById(R.id.health)
        dreamTextView = view.findViewById(R.id.dream)
        clubLayout = view.findViewById(R.id.club)
        missionLayout = view.findViewById(R.id.mission)
        notificationLayout = view.findViewById(R.id.notification)
        businessCollageLayout = view.findViewById(R.id.business_college)
        mainCircle = view.findViewById(R.id.mainCircle)
        subCircle = view.findViewById(R.id.subCircle)
        // Must come after the views are bound, because it sets listeners on them.
        addEvent()
        // Casts the host to SDDActivity, so any other host activity throws ClassCastException.
        loadUserWallet()
        animation()
        sleepRecord = SleepRecord(activity!!.baseContext)
        // Refreshes the duration every 10 000 ms, starting at once, until the view is destroyed.
        // TimerTask runs on the timer's own thread, so the update is posted to the UI thread. It is
        // skipped while no activity is attached.
        _sleepTimer = Timer()
        _sleepTimer?.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread { updateSleepTime() }
            }
        }, 0, 10000)
        // Must be assigned before updateText, because getIsSleeping reads it.
        acache = ACache.get(context)
        updateText()
        return view
    }

    /**
     * Sets the title to yesterday or today. If today's record file exists, it restores the button
     * from the stored flag and starts or stops the service to match. Otherwise it writes "0". For
     * example, with no file yet today, the title reads "昨日睡眠时长" and the flag becomes "0".
     */
    fun updateText() {
        val sleepTodayFileName = sleepRecord.curRecordFile()
        var isYestoday = false
        // An empty name means no record file exists for today.
        if (sleepTodayFileName.length == 0) { // 当天尚未生成睡眠记录文件
            sleepRecord.yestodayFile()
            isYestoday = true
        }
        if (isYestoday) {
            sleepTitleTextView.setText("昨日睡眠时长")
        } else {
            sleepTitleTextView.setText("睡眠时长")
        }
        if (isSleepTime()) {
            val isSleeping = getIsSleeping()
            if (isSleeping) {
                startTextView.setText("正在睡眠")
                startSleepService()
            } else {
                startTextView.setText("开始睡眠")
                stopSleepService()
            }
        } else {
            setNoSleeping()
        }
    }

    /**
     * Only the exact value "1" counts as sleeping, and a missing key or any other value gives
     * false. UserService.curUser must be set, or the !! throws.
     */
    fun getIsSleeping(): Boolean {
        val user = UserService.curUser
        val isSleeping = acache.getAsString("${user!!.id}IsSleeping")
        if (isSleeping == null) return false
        if (isSleeping.equals("1")) {
            return true
        } else {
            return false
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes at once instead of waiting up to 10 s for the next timer tick.
        updateSleepTime()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _timer?.cancel()
        _sleepTimer?.cancel()
    }

    /**
     * True only while today's record file name is non-empty. Both the button and updateText use
     * this to decide whether sleeping is allowed.
     */
    fun isSleepTime() : Boolean {
        return sleepRecord.curRecordFile().length > 0
    }

    fun updateSleepTime() {
        var sleepTodayFileName = sleepRecord.curRecordFile()
        var isYestoday = false
        if (sleepTodayFileName.length == 0) { // 当天尚未生成睡眠记录文件
            sleepTodayFileName = sleepRecord.yestodayFile()
            isYestoday = true
        }
        val savePath = sleepRecord._libPath + "/" + sleepTodayFileName
        Log.v("MineFragment", "savePath = $savePath")
        // This local shadows the field of the same name, so `this.` is needed to reach the field.
        val sleepRecord = this.sleepRecord.getArrayFromPath(savePath)
        sleepRecord?.let {
            _sleepTime = sleepRecord.size
        } ?: let {
            _sleepTime = 0
        }
        Log.v("MineFragment", "睡眠时长 = " + _sleepTime + " 是否是昨天 " + isYestoday)
        sleepTimeTextView.setText(_sleepTime.toString())
        if (isYestoday) {
            sleepTitleTextView.setText("昨日睡眠时长")
        } else {
            sleepTitleTextView.setText("睡眠时长")
        }
    }

    /**
     * Must run only once per view, since each call replaces _timer and the earlier timer can no
     * longer be cancelled through it.
     */
    fun animation() {
        _timer = Timer()
        // Ticks every 50 ms, 20 times a second, until the view is destroyed.
        _timer?.schedule(object : TimerTask() {
            override fun run() {
                rotate()
            }
        }, 0, 50)
    }

    /**
     * Per 50 ms tick, mainCircle turns -5° and subCircle +6°. Over one second (20 ticks) that is
     * -100° and +120°. The rotation values keep growing without wrapping, and views accept any
     * number of degrees.
     */
    fun rotate() {
        activity?.runOnUiThread(java.lang.Runnable {
            mainCircle.rotation = mainCircle.rotation - 5
            subCircle.rotation = subCircle.rotation + 6
        })
    }

    fun setIsSleeping() {
        val user = UserService.curUser
        acache.put("${user!!.id}IsSleeping", "1")
    }

    fun setNoSleeping() {
        val user = UserService.curUser
        acache.put("${user!!.id}IsSleeping", "0")
    }

    fun addEvent() {
        startTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Outside sleep time, a tap forces the idle state and stored flag whatever the
                // button showed.
                if (!isSleepTime()) {
                    startTextView.setText("开始睡眠")
                    setNoSleeping()
                    Toast.makeText(context, "未到睡眠时间", Toast.LENGTH_SHORT).show()
                    return
                }
                // The button's label is the only toggle state, so changing the "开始睡眠" text
                // elsewhere would break the toggle.
                if (startTextView.text.equals("开始睡眠")) {
                    startTextView.setText("正在睡眠")
                    setIsSleeping()
                    (activity as SDDActivity).dismissLoading()
                    startSleepService()
                    updateSleepTime()
                    Toast.makeText(context, "开始睡眠", Toast.LENGTH_SHORT).show()
                    // Tells the server that sleep started. A successful reply is ignored, and a
                    // failure is only shown as a toast.
                    sleepStart()
                } else {
                    stopSleepService()
                    startTextView.setText("开始睡眠")
                    setNoSleeping()
                }
            }
        })
        clubLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               val intent = Intent(context, ClubActivity::class.java)
                startActivity(intent)
            }

        })
        missionLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, MissionActivity::class.java)
                startActivity(intent)
            }
        })
        notificationLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, NotificationActivity::class.java)
                startActivity(intent)
            }
            
        })
        businessCollageLayout.setOnClickListener {
            val intent = Intent(context, CollageActivity::class.java)
            startActivity(intent)
        }
    }

    fun sleepStart() {
        KQHttpRequester
            .getInstance()
            .sleepStart()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<String> {
                override fun onSuccess(t: String?) {
                }

                override fun onSubscribe(d: Disposable?) {
                }

                override fun onError(e: Throwable?) {
                    e!!.printStackTrace()
                    // Drops the error quietly when the fragment is detached or hosted outside
                    // SDDActivity.
                    val act = activity as? SDDActivity ?: return
                    act.dismissLoading()
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * From Android 8.0 (API 26), a service started from the background must be started with
     * startForegroundService, and the platform then expects it to call startForeground.
     */
    private fun startSleepService(){
        val intent = Intent(context, SleepManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context!!.startForegroundService(intent)
        }
        else context!!.startService(intent)
    }

    private fun stopSleepService(){
        val intent = Intent(context, SleepManager::class.java)
        // activity!! throws if this runs while the fragment is detached.
        activity!!.stopService(intent)
    }

    /**
     * Shows the loading indicator. It is dismissed by updateWallet on success or by onError; a
     * reply that comes once the fragment has left its activity is dropped.
     */
    fun loadUserWallet() {
        (activity as SDDActivity).showLoading()
        KQHttpRequester.getInstance().loadUserWallet()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: SingleObserver<PayWallet> {
                    override fun onSuccess(t: PayWallet?) {
                        // t!! throws if the request completes with a null wallet.
                        if (activity != null) updateWallet(t!!)
                    }

                    override fun onSubscribe(d: Disposable?) {
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        val act = activity as? SDDActivity ?: return
                        act.dismissLoading()
                        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                    }

                })
    }

    /**
     * Fills the three value views and hides the loading indicator that loadUserWallet showed.
     */
    fun updateWallet(wallet: PayWallet) {
        dreamTextView.setText(wallet.activeValue)
        healthTextView.setText(wallet.contribute.toString())
        candiesTextView.setText(wallet.coin)
        (activity as SDDActivity).dismissLoading()
    }

    /**
     * Fires on show and hide through fragment transactions. Only showing reloads the wallet, so
     * the values are fresh each time the tab reappears.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden == false) {
            loadUserWallet()
        }
    }
}
