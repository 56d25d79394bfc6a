/*
 * Lists the games the user has joined from one MatchType in a ListView inside a
 * SmartRefreshLayout. Both network calls run on the io scheduler and report back on the main
 * thread, and the second starts only from the first one's success. The three lists are shared
 * state: each stage reads the list the stage before it filled, and the adapter reads filter live.
 * Tapping a row opens MatchDetailActivity with the game at that row.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast
import com.melmetra.sdd.Entity.Activity
import com.melmetra.sdd.Entity.UserActivity
import com.melmetra.sdd.MatchDetailActivity
import com.melmetra.sdd.MatchType
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date

/**
 * Shows the user's games of one MatchType. Set _type, then call loadActivitys once: it runs the
 * chain activity list, then the user's games, then filterGames, then updateData.
 */
class MatchTypeView constructor (context: Context, attrs: AttributeSet? = null): RelativeLayout(context, attrs) {

    /**
     * Only filterGames reads this, so it must be set before the chain reaches that step or the
     * Wait window is used.
     */
    var _type: MatchType = MatchType.Wait
    var refreshLayout: SmartRefreshLayout
    var listView: ListView
    var adapter: BaseAdapter? = null

    /**
     * These lists are only appended to and never cleared, so a second loadActivitys call adds
     * every entry again.
     */
    var dataList = mutableListOf<Activity>()
    var myGames = mutableListOf<Activity>()
    var filter = mutableListOf<Activity>()

    init {
        val v = LayoutInflater.from(context).inflate(R.layout.view_common_loadmore_refresh, this, true)
        refreshLayout = v.findViewById(R.id.refreshLayout)
        listView = v.findViewById(R.id.listView)

        // Both gestures just close their indicator at once; nothing is fetched again.
        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishLoadmore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishRefresh()
            }
        })
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(context, MatchDetailActivity::class.java)
                intent.putExtra("status", 2)
                // The position indexes filter, the same list getCount reports, so rows and games
                // line up.
                intent.putExtra("gameInfo", filter[position])
                context.startActivity(intent)
            }
        })
    }

    fun loadActivitys() {
        val request = KQHttpRequester.getInstance().activityList()
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<List<Activity>> {
                override fun onSuccess(games: List<Activity>?) {
                    // A null list throws at the !! operator. An empty list ends the chain here
                    // with a toast, so no adapter is ever attached.
                    if (games!!.isEmpty() || games.count() < 1) {
                        Toast.makeText(context, "暂无赛事,敬请期待", Toast.LENGTH_SHORT).show()
                        return
                    }
                    dataList.addAll(games)
                    loadMyGames()
                }

                override fun onSubscribe(d: Disposable?) {
                }

                override fun onError(e: Throwable?) {
                    e!!.printStackTrace()
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    // load my games
    fun loadMyGames() {
        val request = KQHttpRequester.getInstance().myGames()
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<List<UserActivity>> {
                override fun onSuccess(userActivitys: List<UserActivity>?) {
                    // An empty dataList also stops the chain here.
                    if (userActivitys!!.isEmpty() || userActivitys.count() < 1 || dataList.count() < 1) {
                        Toast.makeText(context, "暂无数据, 快去报名赛事吧!", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Each activity is checked against every user record, so 10 activities and 3
                    // records take 30 comparisons. An activity is added once for each record that
                    // matches its id, so two records with the same activityId add it twice.
                    for (i in dataList) {
                        for (u in userActivitys) {
                            if (u.activityId == i.id) {
                                myGames.add(i)
                            }
                        }
                    }
                    filterGames()

                }

                override fun onSubscribe(d: Disposable?) {

                }

                override fun onError(e: Throwable?) {
                    e!!.printStackTrace()
                    Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    fun filterGames() {
        // Returning here skips updateData, so the list stays without an adapter.
        if (myGames.isNullOrEmpty() || myGames.count() < 1) {
            return
        }
        // Each check builds a fresh Date. A game that starts tomorrow goes to Wait, one that
        // started yesterday and ends tomorrow goes to Will, and one that ended yesterday goes to
        // History. A start or end that equals the current instant exactly matches none of the
        // three.
        if (_type == MatchType.Wait) {
            filter.addAll(myGames.filter { it.startDate > Date() })
        }
        if (_type == MatchType.Will) {
            filter.addAll(myGames.filter { it.startDate < Date() && it.endDate > Date() })
        }
        if (_type == MatchType.History) {
            filter.addAll(myGames.filter { it.endDate < Date() })
        }
        updateData()
    }

    fun updateData() {
        // The first call builds the adapter and attaches it. Later calls only notify, which is
        // enough because getCount and getView read filter directly.
        if (adapter == null) {
            adapter = object : BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // A new MatchItem is built for every row, and convertView is not reused.
                    val item = MatchItem(context)
                    item.updateParams(filter[position])
                    return item
                }

                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1L
                }

                override fun getCount(): Int {
                    return filter.count()
                }
            }
            listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }
}
