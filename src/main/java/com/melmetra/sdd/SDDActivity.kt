/*
 * Serves as a base activity that sets up a transparent, edge-to-edge status bar, registers itself
 * with KQHttpRequester on each start, and offers shared helpers for a loading dialog, logout and
 * location. checkGpsPermission either requests location permissions with request code 88 or, when
 * permission is already held and UserService.haveGps is false, stores the LocalDao default. The
 * answer to that request arrives in onRequestPermissionsResult, which calls getLocation on a
 * grant. getLocation stores the device coordinates when LocationUtils returns one and the default
 * otherwise.
 */
package com.melmetra.sdd

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager

import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Service.UserService
import com.melmetra.sdd.Utils.LocationUtils
import com.melmetra.sdd.View.LoadingBuilder

open class SDDActivity: AppCompatActivity() {

    lateinit var loadingBuilder: LoadingBuilder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clears the translucent bar flags so the status bar color set below takes effect, while
        // the layout flags let content draw behind the bar.
        window.clearFlags(
                (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or  WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION))
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        // setSystemUiVisibility replaces the whole flag set, so this call leaves LAYOUT_STABLE and
        // LAYOUT_FULLSCREEN in force and drops the LIGHT_STATUS_BAR flag set just above.
        setLightStatusBar()
    }

    override fun onStart() {
        super.onStart()
        // Reassigned on every start, so the field refers to whichever SDDActivity subclass came to
        // the foreground last.
        KQHttpRequester.activity = this
    }

    // 白色状态栏
    fun setLightStatusBar() {
        val decorView = window.decorView
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }


    /**
     * showLoading 显示加载窗
     */
    fun showLoading() {

        // Each call builds a new builder; dismissLoading dismisses only the latest one and throws
        // UninitializedPropertyAccessException if showLoading never ran.
        loadingBuilder = LoadingBuilder(this)
        loadingBuilder.setIcon(R.mipmap.loading);
        loadingBuilder.setText("正在加载中...");
        loadingBuilder.setOutsideTouchable(false);
        loadingBuilder.setBackTouchable(true);
        loadingBuilder.show()
    }


    /**
     * dismissLoading 关闭加载窗
     */
    fun dismissLoading() {
        loadingBuilder.dismiss()
    }

    // 登出界面
    fun logoutToLogin() {
        runOnUiThread(object : Runnable{
            override fun run() {
                UserService.logout()
                val intent = Intent(this@SDDActivity, LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so
                // LoginActivity becomes the only screen and back cannot return to a logged-in
                // page.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }

        })
    }

    /**
     * 地理位置功能的权限检查
     */
    open fun checkGpsPermission() {
        // Below Android M, permissions are granted at install time, so nothing is done there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only coarse location is checked, but both fine and coarse are requested; code 88
            // ties the answer to onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) !== PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf<String>(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION),
                        88)

            } else {
                // 有权限
                if (!UserService.haveGps) {
                    LocalDao.getInstance(getBaseContext()).defaultGpsInCN()
                    return
                }
            }

        }
    }

    fun getLocation() {
        val utils = LocationUtils.getInstance(getBaseContext())

        val location: Location? = utils.showLocation()

        if (location != null) {
            val latitude = location.latitude
            val longitude = location.longitude
            // updateLongitudeAndLatitude takes longitude first, then latitude.
            LocalDao.getInstance(getBaseContext()).updateLongitudeAndLatitude(longitude, latitude)
        } else {
            LocalDao.getInstance(getBaseContext()).defaultGpsInCN()
        }
    }

    /**
     * get permission call back, into when Manifest.permission be allow or deny
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 88) { // GPS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Either location permission granted (fine or coarse) is enough to read the location.
                if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    getLocation()
                } else {
                    // 没有权限
                    if (!UserService.haveGps) {
                        LocalDao.getInstance(getBaseContext()).defaultGpsInCN()
                        return
                    }
                }

            }

        }
    }
}
