/*
 * Shows the user's team counters and a list of team members. onCreate binds the views and calls
 * loadTeamInfo, which starts two independent Rx requests. Both requests run on the io scheduler
 * and deliver on the main thread. fetchUserTeam fills the four counter TextViews through
 * updateTeam, and fetchTeamMember fills the list through updateTeamMember. Every subscription goes
 * into disposables, which onDestroy clears.
 */
package com.melmetra.sdd

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.Team
import com.melmetra.sdd.Entity.TeamMember
import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.View.ClubMemberItem
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MyTeamActivity : SDDActivity() {

    lateinit var backView: ImageView
    lateinit var pCountTextView: TextView
    lateinit var teamDreamTextView: TextView
    lateinit var heroDreamTextView: TextView
    lateinit var unionDreamTextView: TextView

    lateinit var listView: ListView
    lateinit var refreshLayout: SmartRefreshLayout
    var adapter: BaseAdapter? = null
    // Requests still running when the screen is destroyed are disposed with it.
    val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)

        pCountTextView = findViewById<TextView>(R.id.team_people_count)
        teamDreamTextView = findViewById<TextView>(R.id.team_dream)
        heroDreamTextView = findViewById<TextView>(R.id.hero_dream)
        unionDreamTextView = findViewById<TextView>(R.id.union_dream)

        backView = findViewById<ImageView>(R.id.back)
        backView.setOnClickListener {
            finish()
        }

        refreshLayout = findViewById(R.id.refreshLayout)
        listView = findViewById(R.id.listView)

        // Pull-to-refresh and load-more only close their indicators straight away, and neither
        // reloads any data.
        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {

            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishLoadmore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishRefresh()
            }
        })

        this.loadTeamInfo()
    }

    /**
     * showLoading is shown once, then both requests run at the same time in no fixed order. Each
     * success or error path calls dismissLoading, so the first request to finish hides it.
     */
    fun loadTeamInfo() {
        this.showLoading()
        KQHttpRequester.getInstance().fetchTeamMember()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<TeamMember> {
                    override fun onSubscribe(d: Disposable?) {
                        disposables.add(d!!)
                    }

                    override fun onSuccess(teamMember: TeamMember?) {
                        // A null result skips the UI update but still dismisses the loading
                        // indicator.
                        teamMember?.let {
                            updateTeamMember(it)
                        }
                        dismissLoading()
                    }

                    override fun onError(e: Throwable?) {
                        // The stack trace is always printed, while the toast appears only when the
                        // error carries a message.
                        e!!.printStackTrace()
                        e.message?.let {
                            Toast.makeText(this@MyTeamActivity, e.message, Toast.LENGTH_SHORT).show()
                        }
                        dismissLoading()
                    }

                })

        KQHttpRequester.getInstance().fetchUserTeam()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<Team> {
                    override fun onSubscribe(d: Disposable?) {
                        disposables.add(d!!)
                    }

                    override fun onSuccess(team: Team?) {
                        team?.let {
                            updateTeam(it)
                        }
                        dismissLoading()
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        e.message?.let {
                            Toast.makeText(this@MyTeamActivity, e.message, Toast.LENGTH_SHORT).show()
                        }
                        dismissLoading()
                    }

                })
    }

    fun updateTeam(team: Team) {
        // Each numeric field is turned into text with toString, for example a count of 12 shows
        // "12".
        this.pCountTextView.text = team.termCount.toString()
        this.teamDreamTextView.text = team.teamActive.toString()
        this.heroDreamTextView.text = team.teamHeroActive.toString()
        this.unionDreamTextView.text = team.teamLeagueActive.toString()
    }

    fun updateTeamMember(teamMember: TeamMember) {
        // The first call creates the adapter and attaches it to listView. Later calls only call
        // notifyDataSetChanged on the existing adapter.
        if (this.adapter == null) {
            this.adapter = object : BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // A new ClubMemberItem is built for every row request, and its team section is
                    // made visible.
                    val item = ClubMemberItem(this@MyTeamActivity)
                    item.teamLayout.visibility = View.VISIBLE

                    // Positions index teams directly, so for each row getView looks up the
                    // matching user by userId.
                    var team = teamMember.teams[position]
                    // find the user who owns this team entry; hide the row if none matches
                    var user: User? = null
                    // This is a linear scan where the first match wins. For example, a team with
                    // userId 7 picks the users entry whose id is 7.
                    for (userItem in teamMember.users) {
                        if (userItem.id == team.userId) {
                            user = userItem
                            break
                        }
                    }
                    user?.let {
                        item.updateUserInfo(user)
                        item.updateTeam(team)
                        return item
                    }
                    // A team with no matching user still takes a list position, but its row is
                    // hidden with GONE.
                    item.visibility = View.GONE
                    return item
                }

                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1L
                }

                override fun getCount(): Int {
                    // The row count is the number of team entries, so positions run from 0 to size
                    // minus 1.
                    return teamMember.teams.size
                }
            }

            this.listView.adapter = this.adapter
        } else {
            this.adapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes every subscription still held, so pending callbacks stop after the
        // screen is gone.
        disposables.clear()
    }
}
