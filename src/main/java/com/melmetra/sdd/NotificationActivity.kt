/*
 * Shows a two-page notification screen: a ViewPager whose pages each list one notification type,
 * and a MagicIndicator tab strip bound to it. onCreate shows the loading state and finds the
 * pager. It then builds the pager's adapter in initPage, which dismisses loading, and afterwards
 * builds the tab strip in initMagicIndicator. Both adapters size themselves from titles, and page
 * position i uses titles[i] and types[i], so the two arrays must stay index-aligned. Tab clicks
 * set the pager's current item, and ViewPagerHelper.bind relays pager scrolling back to the tabs.
 */
package com.melmetra.sdd

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.melmetra.sdd.View.NotificationTypeView

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class NotificationActivity : SDDActivity() {

    lateinit var magicIndicator: MagicIndicator
    lateinit var  pageView: ViewPager
    lateinit var backView: ImageView
    var adapter : PagerAdapter? = null
    /**
     * Index 0 and 1 here label the pages built from types at the same index; adding a title
     * without a matching type makes instantiateItem read past the end of types.
     */
    val titles: Array<String> = arrayOf("个人通知","官方通知")
    var types  = arrayOf(NotificactionType.Individial,NotificactionType.Official)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoading()
        setContentView(R.layout.activity_mission)

        val title = findViewById<TextView>(R.id.title)
        title.text = "通知"

        // pageView must be assigned before initMagicIndicator runs, because its click listeners
        // and the bind call read this lateinit field.
        pageView = findViewById(R.id.pageView)
        initPage()
        magicIndicator = findViewById(R.id.tab_layout)
        initMagicIndicator()


        backView = findViewById(R.id.back)
        backView.setOnClickListener(object :View.OnClickListener  {
            override  fun onClick(v: View?) {
                finish()
            }
        })
    }


    fun initMagicIndicator() {
        val commonNavigator = CommonNavigator(this)
        // Adjust mode spreads the titles evenly across the strip's width instead of letting the
        // strip scroll.
        commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            // Called for each index from 0 to getCount() - 1; the title fades between white and
            // the tabBarSelect color as the pager moves, and clicking it jumps the pager to the
            // same index.
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(context)
                simplePagerTitleView.text = titles[index]
                simplePagerTitleView.normalColor = Color.WHITE
                simplePagerTitleView.selectedColor = ContextCompat.getColor(context, R.color.tabBarSelect)
                simplePagerTitleView.textSize = 16.0f
                simplePagerTitleView.paint.isFakeBoldText = false
                simplePagerTitleView.typeface
                simplePagerTitleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        pageView.currentItem = index
                    }
                })
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.paint.color = ContextCompat.getColor(context, R.color.tabBarSelect)
                // The underline matches the width of the title's content rather than the full
                // width of the tab.
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                return indicator
            }
        }
        magicIndicator.navigator = commonNavigator
        ViewPagerHelper.bind(magicIndicator, pageView)
    }

    fun initPage(){
        // The first call builds and attaches the adapter; later calls keep it and only ask the
        // pager to refresh its pages.
        if (adapter == null) {
            adapter = object : PagerAdapter() {

                override fun getCount(): Int {
                    return  titles.size
                }

                // instantiateItem returns the page view itself as its key, so a view matches only
                // when it is that same object.
                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    return  view == `object`
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    // Each page is a fresh view that starts loading data for the type at this
                    // position as soon as it is created; destroyItem removes it again when the
                    // pager drops it.
                    val notificationTypeView = NotificationTypeView(this@NotificationActivity)
                    notificationTypeView._type = types[position]
                    notificationTypeView.loadData()
                    container.addView(notificationTypeView)
                    return notificationTypeView
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    container.removeView(`object` as View)
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    return titles[position]
                }

            }

            pageView.adapter = adapter
        }else {
            adapter?.notifyDataSetChanged()

        }

        // Ends the loading state that onCreate started, on both branches.
        dismissLoading()
    }

}
