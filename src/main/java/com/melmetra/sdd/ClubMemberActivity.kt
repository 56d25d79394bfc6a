/*
 * Shows the members of one club in a list. onCreate reads the club id from the launching intent,
 * wires the back button and the refresh layout, then calls loadUsersInClub. That method fetches
 * the users off the main thread and passes a non-empty result to loadData on the main thread.
 * loadData builds one adapter on its first call and only notifies it on later calls.
 */
package com.melmetra.sdd

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.View.ClubMemberItem
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ClubMemberActivity : SDDActivity() {

    lateinit var backView: ImageView
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var listView: ListView

    var _adapter : BaseAdapter? = null
    /**
     * Stays -1 when the intent carries no "clubId" extra, and is then passed to usersInClub
     * unchanged.
     */
    var groupId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_club_member)

        groupId = intent.getIntExtra("clubId", -1)
        backView = findViewById<ImageView>(R.id.back)
        refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        listView = findViewById<ListView>(R.id.listView)

        backView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                finish()
            }
        })

        // Both gestures are ended at once, so neither a pull-to-refresh nor a load-more fetches
        // members again.
        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener{
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishLoadmore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishRefresh()
            }
        })

        loadUsersInClub()
    }

    fun loadUsersInClub() {
        // The request runs on the IO scheduler, and results come back on the main thread so the
        // toasts and adapter work touch views on the UI thread.
        KQHttpRequester.getInstance().usersInClub(groupId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<User>> {

                    override fun onSuccess(users: List<User>) {
                        // On an empty list a notice is shown and loadData is skipped, so no
                        // adapter is ever set and the list stays blank.
                        if (users.size < 1) {
                            Toast.makeText(baseContext, "暂无群成员!", Toast.LENGTH_SHORT).show()
                            return
                        }

                        loadData(users)
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    // A failed request only logs the stack trace and shows the exception message;
                    // nothing is retried.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * The first call creates the adapter over the given list; later calls only call
     * notifyDataSetChanged on that adapter.
     */
    fun loadData(list: List<User>) {
        if(_adapter == null) {
            _adapter = object : BaseAdapter() {

                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1L
                }

                // Row count comes from the list captured when the adapter was first created.
                override fun getCount(): Int {
                    return list.size
                }

                // Each row builds a fresh ClubMemberItem and fills it with the user at that
                // position; convertView is not reused.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val item = ClubMemberItem(this@ClubMemberActivity)
                    item.updateUserInfo(list[position])

                    return item
                }

            }

            listView.adapter = _adapter
        } else {
            _adapter?.notifyDataSetChanged()
        }
    }

}
