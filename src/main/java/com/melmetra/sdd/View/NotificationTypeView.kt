/*
 * Shows a pull-to-refresh list of notices of one kind. A pull-down refresh calls loadData, which
 * uses _type to choose the user or the system request. Either request runs on an IO thread and
 * delivers its result on the main thread, and both map each item to a Notice by title and content
 * before passing the list to updateData. updateData refills the shared notices list, builds the
 * adapter the first time and only notifies it after that. Tapping a row opens ProtocolActivity for
 * that notice.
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
import com.melmetra.sdd.Entity.Notice
import com.melmetra.sdd.Entity.NoticeSystem
import com.melmetra.sdd.Entity.NoticeUser
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.NotificactionType
import com.melmetra.sdd.ProtocolActivity
import com.melmetra.sdd.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NotificationTypeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    /**
     * Must be assigned before the first refresh, because loadData reads its name and reading an
     * unassigned lateinit property throws.
     */
    lateinit var _type: NotificactionType
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var listView: ListView
    /**
     * Stays null until the first non-empty result arrives, and updateData uses that null to choose
     * between building the adapter and notifying it.
     */
    var adapter: BaseAdapter? = null

    // The adapter reads from this list so that later loads replace what is shown
    private val notices = ArrayList<Notice>()

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_common_loadmore_refresh, this, true)

        refreshLayout = view.findViewById(R.id.refreshLayout)
        listView = view.findViewById(R.id.listView)

        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener{
            // Load-more only closes its indicator; new data comes only from a pull-down refresh.
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishLoadmore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                loadData()
                // The request is asynchronous, so the refresh indicator is closed here without
                // waiting for its result.
                refreshlayout?.finishRefresh()
            }
        })
    }

    fun loadData() {
        // Only a type whose name is exactly "Individial" loads user notices; every other type goes
        // to the system request.
        if (_type.name == "Individial"){
            loadUser()
        } else {
            loadSystem()
        }
    }

    fun loadSystem() {
        // Because results are observed on the main thread, onSuccess can update the list and the
        // adapter directly.
        KQHttpRequester.getInstance().noticeSystem()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<NoticeSystem>> {
                    override fun onSuccess(t: List<NoticeSystem>?) {
                        // An empty result returns early, which leaves the list already shown
                        // unchanged.
                        if (t!!.size < 1) return
                        updateData(t.map { Notice(it.title,it.content )})
                    }
                    override fun onSubscribe(d: Disposable?) {
                    }
                    override fun onError(e: Throwable?) {
                        // A failure is logged and shown as a short toast, and the current list
                        // stays as it was.
                        e!!.printStackTrace()
                        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    fun loadUser() {
        // Follows the same flow as loadSystem, but against the user notice request.
        KQHttpRequester.getInstance().noticeUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<NoticeUser>> {
                    override fun onSuccess(t: List<NoticeUser>?) {
                        if (t!!.size < 1) return
                        updateData(t.map { Notice(it.title,it.content )})
                    }
                    override fun onSubscribe(d: Disposable?) {
                    }
                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * Clears and refills the list object the adapter reads, so the adapter never has to be
     * replaced. For example, a first result of 3 items builds the adapter with count 3, and a
     * later result of 5 items only notifies it, after which it shows 5.
     */
    fun updateData(list: List<Notice>){
        notices.clear()
        notices.addAll(list)
        if (adapter == null){
            adapter = object : BaseAdapter(){
                override fun getCount(): Int {
                    return notices.size
                }

                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // A new row view is built on every call, and convertView is not reused.
                    val item = NotificationItem(context)
                    item.setOnClickListener(object : OnClickListener {
                        override fun onClick(v: View?) {
                           // Each row captures its own position, so a tap reads notices[position]
                           // from the list as it is when the row is tapped.
                           val i = Intent(context, ProtocolActivity::class.java)
                           i.putExtra("showStatus", 2)
                           // The notice for the tapped row goes along as a Serializable extra.
                           i.putExtra("notice", notices[position])
                           context.startActivity(i)
                        }
                    })
                    item.titleTextView.setText(notices[position].title)
                    item.subTextView.setText(notices[position].content)
                    return item
                }
            }

            listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }
}
