/*
 * Tab that lists every competition from the backend and opens detail pages. onCreateView wires the
 * row and header clicks. loadActivitys then fetches the list on an IO thread, delivers it on the
 * main thread, refills dataList and calls updateData, which builds the adapter once and afterwards
 * only notifies it. The host must be an SDDActivity, since loading shows and dismisses its
 * indicator. The list reloads every time the tab becomes visible again.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.Activity
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.View.MatchItem

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers


/**
 * Competitions tab: every competition, a row opens its detail page to sign up, and "我的赛事" opens
 * the ones the user signed up for.
 */
class MatchFragment : Fragment() {
    /**
     * These views are bound in onCreateView before the first load, because updateData uses
     * listView.
     */
    lateinit var listView: ListView
    lateinit var myMatchTextView: TextView

    /**
     * This is the single list the adapter reads. It is cleared and refilled in place, never
     * replaced, so the adapter keeps seeing current data.
     */
    var dataList = mutableListOf<Activity>()
    var adapter: BaseAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_match, container, false)
        listView = view.findViewById(R.id.listView)
        myMatchTextView = view.findViewById(R.id.my_match)

        // No "status" extra, so the detail page keeps sign-up open.
        listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(context, MatchDetailActivity::class.java)
            // Indexes dataList directly by the clicked position; this lines up because the
            // adapter's count and rows also come from dataList.
            intent.putExtra("gameInfo", dataList[position])
            startActivity(intent)
        }
        myMatchTextView.setOnClickListener {
            val intent = Intent(context, MyMatchActivity::class.java)
            startActivity(intent)
        }

        loadActivitys()
        return view
    }

    /**
     * Shows the loading indicator; the reply replaces the whole list.
     */
    fun loadActivitys() {
        (activity as SDDActivity).showLoading()
        // The request runs on an IO thread and its callbacks on the main thread, so dataList and
        // the views are touched only on the UI thread.
        KQHttpRequester.getInstance().activityList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Activity>> {
                    // Nothing is kept from the subscription. Each callback below instead returns
                    // early when the fragment no longer has an SDDActivity.
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onSuccess(games: List<Activity>) {
                        // activity is null once the fragment is detached; returning here leaves
                        // dataList untouched and skips the toast.
                        val act = activity as? SDDActivity ?: return
                        act.dismissLoading()
                        // Clearing and then adding keeps the same list object the adapter reads.
                        // With an empty reply, the list ends up empty and the toast explains why.
                        dataList.clear()
                        dataList.addAll(games)
                        if (games.isEmpty()) {
                            Toast.makeText(context, "暂无赛事,敬请期待", Toast.LENGTH_SHORT).show()
                        }
                        // Runs even for an empty reply, so rows from an earlier load disappear.
                        updateData()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // On failure the previous rows stay on screen; only the indicator is
                        // dismissed and the error message is shown.
                        val act = activity as? SDDActivity ?: return
                        act.dismissLoading()
                        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    fun updateData() {
        // The adapter reads dataList live, so it is built and attached once.
        if (adapter == null) {
            // Each getView call builds a fresh MatchItem and ignores convertView, so rows are
            // never recycled.
            adapter = object : BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val item = MatchItem(context!!)
                    item.updateParams(dataList[position])
                    return item
                }

                override fun getItem(position: Int): Any {
                    // Returns the position itself, not the Activity; the click handler reads
                    // dataList directly instead.
                    return position
                }

                override fun getItemId(position: Int): Long {
                    // Every row reports id 1, so ids cannot tell rows apart.
                    return 1L
                }

                override fun getCount(): Int {
                    return dataList.count()
                }
            }
            listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Fragments switched with show/hide get this instead of onResume, so the list is reloaded
     * each time the tab shows again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the change to visible reloads the list; hiding it does nothing.
        if (!hidden) {
            loadActivitys()
        }
    }
}
