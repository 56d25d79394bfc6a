/*
 * Shows a pull-to-refresh list of courses whose row layout and click target depend on _type. The
 * constructor inflates the shared refresh and list layout, attaches an adapter over dataList and
 * wires up click handling. Later, loadData fetches courses from the server, replaces dataList on
 * the main thread and calls updateData so the same adapter redraws. Because _type is read at
 * fetch, bind and click time, it should be set before loadData is called.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import com.melmetra.sdd.CollageType
import com.melmetra.sdd.Entity.Course
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.R
import com.melmetra.sdd.VideoPlayerActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CollageTypeView(context: Context, attrs : AttributeSet? = null) : RelativeLayout(context, attrs){
    var  refreshLayout : SmartRefreshLayout
    var listView: ListView
    /**
     * Chooses the server course type, the row view built in getView and what a row click opens; it
     * starts as Video.
     */
    var _type = CollageType.Video

    /**
     * Passed unchanged to courseList together with pageSize; nothing in this class advances it, so
     * each loadData asks for the same page of up to pageSize courses.
     */
    var page = 0
    var pageSize = 20

    /**
     * The adapter reads this field on every getCount and getView call, so assigning a new list and
     * then calling updateData is enough to show it; it starts empty.
     */
    var dataList: List<Course> = mutableListOf<Course>()
    /**
     * Created by the first updateData call and reused after that.
     */
    var adapter : BaseAdapter? = null

    init {
        // Inflating with attachToRoot true adds the layout's widgets as children of this view,
        // which is why findViewById on the returned view finds them.
        val contentView = LayoutInflater.from(context).inflate(R.layout.view_common_loadmore_refresh, this, true)
        refreshLayout = contentView.findViewById(R.id.refreshLayout)
        listView = contentView.findViewById(R.id.listView)

        // dataList is still empty at this point, so this call only creates and attaches the
        // adapter; no rows appear until loadData succeeds.
        updateData()

        // Both callbacks only end the refresh or load-more animation; neither of them calls
        // loadData.
        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener{
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishLoadmore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishRefresh()
            }
        })

        // The clicked position is ignored: the player is started with a fixed url extra chosen by
        // _type, and a Guid type matches no branch, so the click does nothing.
        listView.setOnItemClickListener { _, _, _, _ ->
            when(_type) {
                CollageType.Video -> {
                    val intent = Intent(context, VideoPlayerActivity::class.java)
                    intent.putExtra("url", "http://media.example/sample/208.MP4")
                    context.startActivity(intent)
                }
                CollageType.Audio -> {
                    val intent = Intent(context, VideoPlayerActivity::class.java)
                    intent.putExtra("url", "http://media.example/sample/bg.mp3")
                    context.startActivity(intent)
                }
            }
        }
    }

    fun loadData() {
        // course type on the server: 1 video, 2 audio, 3 guide
        val t = if (_type == CollageType.Audio) 2 else 1
        val courseType = if (_type == CollageType.Guid) 3 else t
        // The request runs on an I/O thread and its callbacks run on the main thread, which the
        // Toast calls and the adapter refresh require.
        KQHttpRequester.getInstance().courseList(courseType, page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Course>>{
                    override fun onSuccess(courses: List<Course>?) {

                        // An empty result shows a no-data toast and returns early, so the list
                        // keeps whatever it already showed.
                        if (courses!!.size < 1) {
                            Toast.makeText(context, "暂无数据, 敬请期待", Toast.LENGTH_SHORT).show()
                            return
                        }

                        // The new list replaces the old one rather than being appended, and it
                        // must be assigned before notifying because getCount reads dataList.size.
                        dataList = courses
                        updateData()
                    }

                    override fun onSubscribe(d: Disposable?) {

                    }

                    // A failure prints the stack trace and shows the exception message; dataList
                    // is left as it was.
                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                    }

                })
    }

    /**
     * The first call builds the adapter and sets it on listView; later calls only tell it that
     * dataList has changed.
     */
    fun updateData() {
        if (adapter == null) {
            adapter = object : BaseAdapter(){
                // A new item view is built for every row and convertView is never reused; _type is
                // read at bind time, and only the title is filled from the course at that
                // position.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    when (_type) {
                        CollageType.Video -> {
                            val view = CollageVideoItem(context)
                            view.titleTextView.text = dataList[position].title
                            return view
                        }
                        CollageType.Audio -> {
                            val view = CollageAudioItem(context)
                            view.titleTextView.text = dataList[position].title
                            return view
                        }
                        CollageType.Guid -> {
                            val view = NotificationItem(context)
                            view.titleTextView.text = dataList[position].title
                            return view
                        }
                    }
                }

                // Returns the row position itself, not the Course at that position.
                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1
                }

                override fun getCount(): Int {
                    return dataList.size
                }
            }

            listView.adapter = adapter
        }else {
            adapter?.notifyDataSetChanged()
        }
    }
}
