/*
 * Shows three tabbed pages, one per CollageType, in a ViewPager with a MagicIndicator tab strip
 * above it. onCreate assigns pageView before it calls initPage and initMagicIndicator, because
 * both of them read pageView. The titles and types arrays are parallel, so index i gives both a
 * tab's label and the type its page loads. Tapping a title selects that page, and
 * ViewPagerHelper.bind moves the indicator as the pager scrolls.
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

import com.melmetra.sdd.View.CollageTypeView

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class CollageActivity : SDDActivity() {

    lateinit var pageView: ViewPager
    lateinit var magicIndicator: MagicIndicator

    lateinit var backView: ImageView
    /**
     * Both adapters take their count from titles.size, so types must hold at least as many entries
     * as titles.
     */
    val titles = arrayOf("视频区","音频区","新手指南")
    var types = arrayOf(CollageType.Video, CollageType.Audio, CollageType.Guid)

    var adapter : PagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mission)

        findViewById<TextView>(R.id.title).setText("商学院");
        pageView = findViewById<ViewPager>(R.id.pageView)
        initPage()

        magicIndicator = findViewById<MagicIndicator>(R.id.tab_layout)
        initMagicIndicator()

        backView = findViewById<ImageView>(R.id.back)

        backView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                finish();
            }
        })
    }

    fun initMagicIndicator() {
        val commonNavigator = CommonNavigator(this)
        // Adjust mode makes the titles share the navigator's width rather than scroll.
        commonNavigator.setAdjustMode(true)

        commonNavigator.setAdapter(object : CommonNavigatorAdapter(){
            override fun getCount(): Int {
                return titles.size;
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {

                val commonPagerTitleView = ColorTransitionPagerTitleView(context)

                // ColorTransitionPagerTitleView blends from the normal white to the tabBarSelect
                // color as its page becomes selected.
                commonPagerTitleView.setNormalColor(Color.WHITE)
                commonPagerTitleView.setSelectedColor(ContextCompat.getColor(context, R.color.tabBarSelect))
                commonPagerTitleView.setText(titles[index])
                commonPagerTitleView.setTextSize(16f)

                val paint = commonPagerTitleView.getPaint()
                paint.setFakeBoldText(false)

                commonPagerTitleView.getTypeface()

                commonPagerTitleView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        // Selecting the pager item is enough: bind forwards the page change back
                        // to the indicator.
                        pageView.setCurrentItem(index)
                    }
                })

                return commonPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                val paint = indicator.paint
                paint.color = ContextCompat.getColor(context, R.color.tabBarSelect)

                // The underline is sized to the title's content rather than the full tab width.
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT

                return indicator
            }
        })

        magicIndicator.setNavigator(commonNavigator)
        // Forwards the pager's scroll and selection events to the indicator so the underline
        // follows swipes.
        ViewPagerHelper.bind(magicIndicator, pageView);
    }

    fun initPage() {
        if(adapter == null) {
            adapter = object : PagerAdapter(){
                override fun getCount(): Int {
                    return titles.size;
                }

                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough.
                override fun isViewFromObject(view: View, obj: Any): Boolean {
                    return view == obj;
                }

                // Every call builds a new CollageTypeView and calls loadData, so a page removed by
                // destroyItem reloads its data when it is shown again.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val view = CollageTypeView(this@CollageActivity);
                    // The type must be set before loadData so the view loads content for this
                    // tab's position.
                    view._type = types[position];
                    view.loadData();

                    container.addView(view);

                    return view;
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    // The key is the view added in instantiateItem, so the cast holds.
                    container.removeView(obj as View);
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    return titles[position]
                }
            }
            pageView.adapter = adapter;
        } else {
            adapter?.notifyDataSetChanged();
        }
    }

}
