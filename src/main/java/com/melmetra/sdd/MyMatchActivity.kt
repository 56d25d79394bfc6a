/*
 * Shows a user's matches as three swipeable pages with a tab strip above them. onCreate must
 * assign pageView before initPage and initMagicIndicator run, because both read that lateinit
 * field. titles and types are parallel arrays indexed by page position. Each page is a
 * MatchTypeView created on demand with the type at its index, and it loads its own data. Tapping a
 * tab moves the pager, and ViewPagerHelper.bind makes the indicator follow swipes.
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

import com.melmetra.sdd.View.MatchTypeView

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class MyMatchActivity : SDDActivity() {
    lateinit var pageView: ViewPager
    lateinit var magicIndicator: MagicIndicator
    lateinit var backView: ImageView

    /**
     * These are the tab labels. getCount uses titles.size while instantiateItem indexes types, so
     * both arrays must keep the same length and order.
     */
    val titles = arrayOf("待进行", "进行中", "历史赛事")
    var types = arrayOf(MatchType.Wait, MatchType.Will, MatchType.History)
    /**
     * initPage creates this on its first call; later calls only notify it.
     */
    var adapter: PagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mission)

        val titleView = findViewById<TextView>(R.id.title)
        titleView.text = "我的赛事"

        pageView = findViewById(R.id.pageView)
        // The adapter is installed before the indicator is bound, so the indicator sees the full
        // page count.
        initPage()
        magicIndicator = findViewById(R.id.tab_layout)
        initMagicIndicator()
        backView = findViewById<ImageView>(R.id.back)
        backView.setOnClickListener {
            finish()
        }
    }

    fun initMagicIndicator() {
        val commonNavigator = CommonNavigator(this)
        // Adjust mode spreads the titles evenly across the strip's width instead of letting it
        // scroll.
        commonNavigator.isAdjustMode = true

        commonNavigator.adapter = object : CommonNavigatorAdapter() {

            override fun getCount(): Int {
                return titles.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val colorTransitionPagerTitleView = ColorTransitionPagerTitleView(context)
                colorTransitionPagerTitleView.normalColor = Color.WHITE
                colorTransitionPagerTitleView.selectedColor = ContextCompat.getColor(context, R.color.tabBarSelect)
                colorTransitionPagerTitleView.text = titles[index]
                colorTransitionPagerTitleView.textSize = 16f
                val paint = colorTransitionPagerTitleView.paint
                paint.isFakeBoldText = false
                colorTransitionPagerTitleView.typeface

                // Tapping title index sets the pager's current item, and the bound indicator then
                // animates to that tab.
                colorTransitionPagerTitleView.setOnClickListener { pageView.currentItem = index }
                return colorTransitionPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.paint.color = ContextCompat.getColor(context, R.color.tabBarSelect)
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                return indicator
            }
        }
        magicIndicator.navigator = commonNavigator
        // This forwards the pager's scroll and selection events to the indicator so it tracks
        // swipes.
        ViewPagerHelper.bind(magicIndicator, pageView)
    }

    fun initPage() {
        // A first call builds and attaches the adapter, and any later call only asks it to
        // refresh.
        if (this.adapter == null) {
            this.adapter = object : PagerAdapter(){
                override fun getCount(): Int {
                    return titles.size
                }

                override fun isViewFromObject(view: View, obj: Any): Boolean {
                    // Each page object is the view itself, so identity equality is enough.
                    return view == obj
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    // A fresh view is built every time the pager instantiates a position. Pages
                    // the pager has destroyed reload their data when they come back.
                    val typeView = MatchTypeView(this@MyMatchActivity)
                    typeView._type = types[position]
                    typeView.loadActivitys()

                    container.addView(typeView)
                    return typeView
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    // This removes the same view that instantiateItem returned for this position.
                    container.removeView(obj as View)
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    return titles[position];
                }
            }

            this.pageView.adapter = this.adapter
        } else {
            this.adapter?.notifyDataSetChanged()
        }
    }
}
