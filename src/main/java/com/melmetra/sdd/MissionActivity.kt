/*
 * Shows a three-tab mission screen: each ViewPager page is a MissionTypeView, and a tab strip
 * above it follows the pager. Clicking a mission item on any page stores that item's task id and
 * opens a password overlay. Done hides the overlay, then takeTask hashes the typed password and
 * sends it with the stored task id. The request runs off the main thread, and its result is shown
 * as a toast. The titles and types arrays are read by the same page index, so position n always
 * pairs titles[n] with types[n].
 */
package com.melmetra.sdd

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.melmetra.sdd.Entity.Task
import com.melmetra.sdd.Entity.TaskUser
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Utils.MD5Utils
import com.melmetra.sdd.Utils.StringUtils
import com.melmetra.sdd.View.MissionItem
import com.melmetra.sdd.View.MissionItemDidClickInterface
import com.melmetra.sdd.View.MissionTypeView

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

import android.support.v4.content.ContextCompat

class MissionActivity : SDDActivity() {

    /**
     * These views are looked up in onCreate, and reading any of them before that throws because
     * they are lateinit.
     */
    lateinit var magicIndicator: MagicIndicator
    lateinit var backView: ImageView
    lateinit var pageView: ViewPager

    lateinit var pwdLayout:RelativeLayout
    lateinit var pwdEditText: EditText
    lateinit var cancelButton:Button
    lateinit var doneButton: Button

    /**
     * The adapter is built only on the first initPage call, and later calls only refresh it.
     */
    var adapter: PagerAdapter? = null

    /**
     * The size of titles sets the page count for both the pager adapter and the tab navigator, so
     * types must keep the same length and order.
     */
    val titles = arrayOf("藏宝图", "我的任务", "历史任务")
    var types = arrayOf(MissionType.All,MissionType.My,MissionType.History)

    /**
     * The item click listener sets this just before show(), so takeTask sends the task id of the
     * most recently clicked item, or null if no item has been clicked.
     */
    var _taskId : Int? = null
    var _tasks: List<Task> = mutableListOf()
    var curActionItem : MissionItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mission)

        // The pager must be found before initPage, which gives it its adapter, and before
        // initMagicIndicator, which binds the tab strip to it.
        pageView = findViewById(R.id.pageView)
        initPage()

        magicIndicator = findViewById(R.id.tab_layout)
        initMagicIndicator()

        backView = findViewById(R.id.back)
        backView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        pwdLayout = findViewById(R.id.pwd_layout)
        pwdEditText = findViewById(R.id.pwd)
        cancelButton = findViewById(R.id.cancel)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        doneButton = findViewById(R.id.done)
        // dismiss only hides the overlay and the keyboard, so the typed text is still in
        // pwdEditText when takeTask reads it right after.
        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()

                takeTask()
            }
        })

        initPage()
    }

    /**
     * An empty password only shows a toast and returns, before any loading indicator appears.
     * Otherwise the password is hashed, that result is hashed again and then upper-cased, and it
     * is sent with _taskId. Work is subscribed on the IO scheduler and observed on the main
     * thread, so both callbacks can show toasts and dismiss loading.
     */
    fun takeTask(){
        val pwd = pwdEditText.text.toString()

        if (StringUtils.isEmpty(pwd)){
            Toast.makeText(this, "密码格式不正确!", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading()
        val payPassword = MD5Utils.md5(MD5Utils.md5(pwd)).toUpperCase()

        KQHttpRequester.getInstance().takeTask(_taskId,payPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<TaskUser>{
                    override fun onSuccess(t: TaskUser?) {
                        Toast.makeText(baseContext, "兑换成功!", Toast.LENGTH_SHORT).show()

                        dismissLoading()
                    }

                    // On failure the loading indicator is dismissed and the error's message is
                    // shown as the toast text.
                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        dismissLoading()
                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onSubscribe(d: Disposable?) {
                    }

                })
    }

    /**
     * The field is cleared on each opening so that a previous password is not sent again. The view
     * gets focus before showSoftInput so that the keyboard targets this field.
     */
    fun show(){
        pwdEditText.setText("")
        pwdLayout.visibility = View.VISIBLE
        val manager: InputMethodManager = (pwdEditText.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        pwdEditText.requestFocus()
        manager.showSoftInput(pwdEditText,0)
    }

    /**
     * The keyboard is hidden through the edit text's window token, and INVISIBLE keeps the
     * overlay's layout space while it is hidden.
     */
    fun dismiss(){
        pwdLayout.visibility = View.INVISIBLE
        val manager: InputMethodManager = (pwdEditText.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(pwdEditText.getWindowToken(), 0)
    }

    /**
     * Clicking a title selects the page with the same index. ViewPagerHelper.bind passes pager
     * scroll and selection events to the indicator, so swiping also moves the highlight.
     */
    fun initMagicIndicator(){
        val commonNavigator = CommonNavigator(this)
        commonNavigator.setAdjustMode(true)
        commonNavigator.adapter = object :CommonNavigatorAdapter(){
            override fun getCount(): Int {
                return titles.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val colorTransitionPagerTitleView = ColorTransitionPagerTitleView(context)
                colorTransitionPagerTitleView.normalColor = Color.WHITE
                colorTransitionPagerTitleView.selectedColor = ContextCompat.getColor(context,R.color.tabBarSelect)
                colorTransitionPagerTitleView.text = titles[index]
                colorTransitionPagerTitleView.textSize = 16f
                colorTransitionPagerTitleView.paint.isFakeBoldText = false
                colorTransitionPagerTitleView.typeface
                colorTransitionPagerTitleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        pageView.setCurrentItem(index)
                    }

                })
                return colorTransitionPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // The line uses the same color as a selected title, and wrap-content mode sizes it
                // to the title text rather than the whole tab.
                indicator.paint.setColor(ContextCompat.getColor(context,R.color.tabBarSelect))
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT)
                return indicator
            }
        }
        magicIndicator.navigator = commonNavigator
        ViewPagerHelper.bind(magicIndicator, pageView)
    }

    /**
     * The first call creates the adapter and attaches it to the pager. Any later call calls
     * notifyDataSetChanged on the same adapter instead.
     */
    fun initPage(){
        showLoading()
        if (adapter == null){
            adapter = object : PagerAdapter() {
                override fun getCount(): Int {
                    return titles.size
                }

                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    return view == `object`
                }

                // Each call builds a new page view, wires its click listener, sets its type by
                // position and starts its load. The returned view is also the key object that
                // isViewFromObject compares.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val missionTypeView = MissionTypeView(this@MissionActivity)
                    missionTypeView.listener = object : MissionItemDidClickInterface {
                        override fun missionItemClick(missionItem: MissionItem, taskId: Int) {
                            curActionItem = missionItem
                            _taskId = taskId
                            show()
                        }

                    }
                    // For example, position 1 gets MissionType.My, and its tab shows titles[1].
                    missionTypeView._type = types[position]
                    missionTypeView.loadAllTask()

                    container.addView(missionTypeView)

                    return missionTypeView
                }

                // A removed page is not reused, so showing it again goes through instantiateItem
                // and loads its tasks again.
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
        dismissLoading()
    }
}
