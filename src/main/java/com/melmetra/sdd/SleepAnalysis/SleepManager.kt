/*
 * Runs as a sticky foreground service that infers sleep from phone stillness while the app's
 * activities are all stopped. The linear-acceleration listener keeps only the latest moving/still
 * flag. A one-second Timer tick feeds that flag into a small state machine and passes the
 * confirmed state to SleepRecord for storage. Activity start/stop callbacks switch background mode
 * on and off, which resets the state machine. The same Timer thread periodically uploads the count
 * of stored sleep spans, and onDestroy tears everything down after recording a last WakeUp.
 */
package com.melmetra.sdd.SleepAnalysis

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.R
import com.melmetra.sdd.Entity.Sleep

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

class SleepManager : Service(), SensorEventListener {
    private val _tag = "SleepTAG"

    /**
     * Net count of activity starts minus stops since onCreate; a negative value switches on
     * background mode.
     */
    private var _startedCount = 0
    private lateinit var _sensorManager: SensorManager
    /**
     * Set only by appDidEnterBackground; while false, every tick forces WakeUp.
     */
    private var _isBackground = false
    /**
     * Written by the sensor callback and read on the Timer thread, hence volatile.
     */
    @Volatile private var _isMoving = false
    /**
     * Consecutive ticks spent in WillSleep or WillWakeUp; reset to 0 on entering either.
     */
    private var _attempCount = 0

    private lateinit var _sleepRecorder: SleepRecord
    private lateinit var _timer: Timer
    /**
     * Kept so onDestroy can unregister the same callback instance.
     */
    private var _lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    // 睡眠和醒来判断的阀值, 单位秒;
    private var _SLEEPCOUNT = 10
    /**
     * With one tick per second, WillSleep needs 10 still ticks and WillWakeUp needs 5 moving ticks
     * before the state is confirmed.
     */
    private var _WAKUPCOUNT = 5

    private var _sleepStatus: SleepStatus = SleepStatus.UnKnown

    private lateinit var _builder: Notification.Builder

    /**
     * The request runs on the io scheduler and is observed on the main thread, so the calling
     * Timer thread does not wait; success is ignored and errors are only printed.
     */
    fun uploadSleep(duration: Int) {
        KQHttpRequester.getInstance().uploadSleep(duration).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<Sleep> {
                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                    }

                    override fun onSubscribe(d: Disposable?) {
                    }

                    override fun onSuccess(sleep: Sleep?) {
                    }
                })
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null

    }

    override fun onCreate() {
        super.onCreate()
        _startedCount = 0
        _sleepRecorder = SleepRecord(this)
        _sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // Without a linear acceleration sensor no listener is registered and _isMoving stays
        // false, so every tick reads the phone as still.
        val sensors = _sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
        if (sensors.size == 0) {
            Log.v(_tag, "设备不支持");
        } else {
            val linearAcceleration: Sensor = _sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            // The period is in microseconds: 10,000,000 µs asks for about one event every 10
            // seconds, so several one-second ticks reuse the same reading.
            _sensorManager.registerListener(this, linearAcceleration, 1000 * 10000);
        }
        _timer = Timer()
        // Drives recordStatus once per second after a one-second delay.
        _timer.schedule(object : TimerTask() {
            override fun run() {
                recordStatus()
            }
        }, 1000, 1000)

        // Every 5 minutes, starting at once, uploads the number of saved sleep spans. Nothing is
        // sent while SleepRecord has not loaded its list. It shares the tick's timer thread.
        _timer.schedule(object : TimerTask() {
            override fun run() {
                val list = _sleepRecorder._records
                val count = list?.size
                Log.v(_tag, count.toString())
                count?.let {
                    uploadSleep(count)
                }
            }
        }, 0, 1000 * 60 * 5)

        // _startedCount starts at 0 when the service is created, so an activity already started at
        // that point is never counted. The app counts as backgrounded only when stops outnumber
        // starts. Example: stopping one open activity gives -1.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity?) {
                _startedCount++;
                appDidEnterForeground();
                Log.v("S_TAG", "appDidEnterForeground $_startedCount")
            }

            override fun onActivityStopped(activity: Activity?) {
                _startedCount--;
                Log.v("S_TAG", "${_startedCount.toString()} onActivityStopped")
                if (_startedCount < 0) {
                    appDidEnterBackground();
                    Log.v("S_TAG", "appDidEnterBackground $_startedCount")
                }
            }

            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

            }

            override fun onActivityDestroyed(activity: Activity?) {
            }

            override fun onActivityPaused(activity: Activity?) {
            }

            override fun onActivityResumed(activity: Activity?) {
            }

            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

            }

        }.also { _lifecycleCallbacks = it })
    }

    /**
     * Cancelling the timer stops later ticks and uploads. The final recordStatus in
     * appWillTerminate runs on this thread and, being synchronized, cannot interleave with a tick
     * already running.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.v("S_TAG", "onDestroy");
        _timer.cancel()
        _sensorManager.unregisterListener(this)
        application.unregisterActivityLifecycleCallbacks(_lifecycleCallbacks)
        appWillTerminate()
    }


    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        _isMoving = isMoving(event?.values)
    }

    /**
     * Builds and posts the foreground notification on every start command; on API 26 and later the
     * channel is created before use. START_STICKY asks the system to recreate the service if it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 26) {
            _builder = Notification.Builder(this, "sleep.manager.thread")
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel("sleep.manager.thread", "NotificationName", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        } else {
            _builder = Notification.Builder(this)
        }
        _builder.setSmallIcon(R.mipmap.ic_launcher);
        _builder.setTicker("睡多多");
        _builder.setContentTitle("Sleep Recorder Service Don't Shutdown");
        _builder.setContentText("Otherwise you sleep time will stop record");
        val notification = _builder.build()
        startForeground(1888, notification)
        return Service.START_STICKY
    }

    /**
     * All three axes must exceed 0.05 m/s² in magnitude, so one quiet axis counts as still.
     * Example: (0.1, 0.02, 0.3) gives false because y is under the limit.
     */
    private fun isMoving(accData: FloatArray?): Boolean {
        val x = accData!![0]
        val y = accData!![1]
        val z = accData!![2]
        if (Math.abs(x) > 0.05 && Math.abs(y) > 0.05 && Math.abs(z) > 0.05) {
            return true
        }
        return false
    }

    /**
     * In background mode, movement pushes Sleeping through WillWakeUp to WakeUp, stillness pushes
     * WakeUp through WillSleep to Sleeping, and a contrary reading in a Will state drops straight
     * back. Example: after entering background (WillSleep, count 0), ten still ticks confirm
     * Sleeping, while one moving tick before that returns to WakeUp.
     */
    @Synchronized
    private fun recordStatus() {
        if (_isBackground) {
            Log.v(_tag, "移动状态 $_isMoving")
            if (_isMoving) {
                when (_sleepStatus) {
                    SleepStatus.Sleeping -> {
                        _attempCount = 0;
                        _sleepStatus = SleepStatus.WillWakeUp;
                        Log.v(_tag, "->尝试着醒来");
                    }
                    SleepStatus.WillSleep -> {
                        _sleepStatus = SleepStatus.WakeUp;
                        Log.v(_tag, "->尝试着睡觉（未睡觉）->醒来状态");
                    }
                    SleepStatus.WillWakeUp -> {
                        _attempCount++;
                        if (_attempCount >= _WAKUPCOUNT) {
                            _sleepStatus = SleepStatus.WakeUp;
                            Log.v(_tag, "->醒来状态");
                        }
                        Log.v(_tag, "->尝试着醒来 $_attempCount");
                    }
                    else -> {
                    }
                }
            } else {
                when (_sleepStatus) {
                    SleepStatus.WakeUp -> {
                        _attempCount = 0;
                        _sleepStatus = SleepStatus.WillSleep;
                        Log.v(_tag, "->尝试着睡觉");
                    }
                    SleepStatus.WillWakeUp -> {
                        _sleepStatus = SleepStatus.Sleeping;
                        Log.v(_tag, "->尝试着醒来（未醒来）->睡觉状态");
                    }
                    SleepStatus.WillSleep -> {
                        _attempCount++;
                        if (_attempCount >= _SLEEPCOUNT) {
                            _sleepStatus = SleepStatus.Sleeping;
                            Log.v(_tag, "->睡觉状态");
                        }
                        Log.v(_tag, "->尝试着睡觉 $_attempCount");
                    }
                    else -> {
                    }
                }
            }
        } else {
            _sleepStatus = SleepStatus.WakeUp;
        }
        // 只保存睡眠和醒来状态;
        var saveStatus = _sleepStatus;
        // An unconfirmed state is saved as the state it came from, so SleepRecord only ever
        // receives Sleeping or WakeUp.
        if (_sleepStatus == SleepStatus.WillWakeUp) {
            saveStatus = SleepStatus.Sleeping;
        } else if (_sleepStatus == SleepStatus.WillSleep) {
            saveStatus = SleepStatus.WakeUp;
        }
        if (saveStatus == SleepStatus.UnKnown) {
            return;
        }
        Log.v(_tag, "记录状态 $saveStatus");
        _sleepRecorder.recordStatus(saveStatus);
    }

    /**
     * Called on the main thread from the lifecycle callbacks; synchronized with the tick so state
     * and counter change together. It starts the ten-tick stillness countdown.
     */
    @Synchronized
    private fun appDidEnterBackground() {
        Log.v(_tag, "进入后台");
        _isBackground = true;
        _attempCount = 0;
        _sleepStatus = SleepStatus.WillSleep;

    }

    /**
     * Forces WakeUp at once; later ticks keep forcing it until background mode returns.
     */
    @Synchronized
    private fun appDidEnterForeground() {
        Log.v(_tag, "进入前台");
        _isBackground = false;
        _sleepStatus = SleepStatus.WakeUp;

    }

    /**
     * Leaves background mode and runs one last tick, which hands SleepRecord a WakeUp status and
     * ends its current Sleeping run.
     */
    @Synchronized
    private fun appWillTerminate() {
        Log.v(_tag, "将要中止运行");
        _isBackground = false;
        _sleepStatus = SleepStatus.WakeUp;
        recordStatus();
    }

}
