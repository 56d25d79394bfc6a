/*
 * Hosts three fragment tabs in a BottomTabBar, with the first tab shown at start, and then calls
 * checkGpsPermission.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.FrameLayout

import com.hjm.bottomtabbar.BottomTabBar
import com.melmetra.sdd.SleepAnalysis.SleepManager

class MainActivity : SDDActivity() {

    lateinit var tabBar: BottomTabBar
    lateinit  var frameLayout : FrameLayout

    private val BAIDU_READ_PHONE_STATE = 100

    private val REQUESTCODE = 88

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        frameLayout = findViewById(R.id.realtabcontent)
        tabBar = findViewById(R.id.bar)

        // init must get the fragment manager before the tabs are added. Tabs are indexed in the
        // order they are added (0 home, 1 competition, 2 mine), so setCurrentTab(0) selects
        // MainFragment.
        tabBar.init(supportFragmentManager)
                .setImgSize(30.0, 30.0)
                .setChangeColor(ContextCompat.getColor(this, R.color.tabBarSelect), ContextCompat.getColor(this, R.color.tabBarNormal)).setTabBarBackgroundResource(R.color.tabBarBg)
                .addTabItem("首页", R.mipmap.main_01, R.mipmap.main_00, MainFragment::class.java)
                .addTabItem("赛事", R.mipmap.competition_01, R.mipmap.competition_00, MatchFragment::class.java)
                .addTabItem("个人", R.mipmap.mine_01, R.mipmap.mine_00, MineFragment::class.java)
                .isShowDivider(false)
                .setCurrentTab(0)

        checkGpsPermission()



    }

    /**
     * Starts SleepManager as a started service through an explicit intent.
     */
    private fun startSleepService(){
        startService(Intent(this, SleepManager::class.java))
    }
}
