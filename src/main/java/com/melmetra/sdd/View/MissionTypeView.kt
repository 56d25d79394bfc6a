/*
 * A refreshable, pageable list of tasks whose content depends on _type: All shows the full task
 * list, My the user's current tasks, History past ones. Every load first fetches the full task
 * list into _initList. For My and History it then fetches the user's records and keeps only tasks
 * whose id matches, carrying the user's status flags. Each path ends in updateData, which builds
 * one adapter over filterList on first use and afterwards only notifies it. The owner sets _type
 * and listener first; init starts no request, so loading begins with a refresh, a load-more or a
 * direct loadAllTask call.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import com.melmetra.sdd.Entity.Task
import com.melmetra.sdd.Entity.TaskUser
import com.melmetra.sdd.MissionType
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MissionTypeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    var _type : MissionType = MissionType.All
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var listView: ListView

    var _initList : List<Task> = ArrayList()
    var filterList : MutableList<Task> = ArrayList()
    var userTasks : MutableList<TaskUser> = ArrayList()
    /**
     * page is zero-based, and only the history request sends it, together with pageSize.
     */
    var page = 0
    val pageSize = 20
    /**
     * Collects history records across pages and is cleared only when page 0 arrives, so load-more
     * appends.
     */
    val taskUsers : MutableList<TaskUser> = ArrayList()

    var listener: MissionItemDidClickInterface? = null



    var adapter: BaseAdapter? = null


    init {

        var view = LayoutInflater.from(context).inflate(R.layout.view_common_loadmore_refresh,this,true)

        refreshLayout = view.findViewById(R.id.refreshLayout)
        listView = view.findViewById(R.id.listView)

        // Both callbacks fetch the full task list again; refresh resets page to 0 and load-more
        // advances it. The finish calls run as soon as the request is started, not when its result
        // arrives.
        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                page++
                loadAllTask()

                refreshlayout?.finishLoadmore()
            }
            override fun onRefresh(refreshlayout: RefreshLayout?) {
                page = 0
                loadAllTask()

                refreshlayout?.finishRefresh()
            }
        })

    }

    fun loadHistoryTask() {

        KQHttpRequester.getInstance().historyTask(page, pageSize).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<List<TaskUser>> {
            override fun onSubscribe(d: Disposable) {

            }

            // An empty page returns early and leaves filterList and the list as they were.
            // Otherwise filterList is rebuilt from all collected records, not just this page. Each
            // record's flags are copied onto the matching Task object held in _initList, so those
            // objects keep the flags. A task matched by two records is added twice, and both
            // entries show the later record's flags.
            override fun onSuccess(t: List<TaskUser>) {

                if (t.size < 1) {
                    return
                }
                filterList.clear()
                if (page == 0) {
                    taskUsers.clear()
                }
                taskUsers.addAll(t)

                for (taskUser in taskUsers) {
                    for (task in _initList) {
                        if (taskUser.taskId == task.id) {
                            task.isDone = taskUser.isDone
                            task.isRunning = taskUser.isRunning
                            task.isExpiration = taskUser.isExpiration

                            filterList.add(task)
                        }
                    }
                }

                updateData()
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun loadMyTask(){
        KQHttpRequester.getInstance().myTask().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<List<TaskUser>> {
            override fun onSubscribe(d: Disposable) {

            }

            // Unlike the history path, each match builds a new Task with the user's trial, done,
            // expiration and running flags and the record's id, so _initList stays untouched. An
            // empty response clears filterList, and updateData then empties an existing list.
            override fun onSuccess(t: List<TaskUser>) {

                userTasks.clear()
                userTasks.addAll(t)


                filterList.clear()
                for (taskUser in t) {
                    for (task in _initList) {
                        if (taskUser.taskId == task.id) {
                            var newTask = Task(task.id, task.title, task.activeValue, task.priceCoin, task.coinValue, task.sleepDuration, task.level,
                                task.isDisable, taskUser.isTrial, taskUser.isDone, taskUser.isExpiration, taskUser.isRunning, task.maxRunningCount, task.validDay,
                                task.createAt, task.updateAt, taskUser.id, task.showSleepDuration)

                            filterList.add(newTask)
                        }
                    }
                }

                updateData()
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun loadAllTask() {
        KQHttpRequester.getInstance().taskList().subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<List<Task>> {
            override fun onSubscribe(d: Disposable) {

            }

            // _initList is replaced on every success. For My and History a second request follows,
            // so filterList only changes when that one returns.
            override fun onSuccess(t: List<Task>) {

                _initList = t

                if (_type == MissionType.All){
                    filterList.clear()
                    filterList.addAll(t)

                    updateData()
                }

                if (_type == MissionType.My) {
                    loadMyTask()
                }

                if (_type == MissionType.History) {
                    loadHistoryTask()
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }


    /**
     * An empty filterList never creates the adapter, but an existing one is told the list emptied.
     */
    fun updateData() {
        if (filterList.size < 1) {
            adapter?.notifyDataSetChanged()
            return
        }

        // The adapter reads filterList on every call, so later loads only need to notify it
        // instead of building a new one.
        if (adapter == null) {
            adapter = object :BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

                    // Each call builds a new MissionItem and ignores convertView. In All mode the
                    // row is set to type 1 before updateParams, so it shows the 兑换 button and
                    // skips the status logic. Other modes let updateParams choose between a status
                    // label and the start button.
                    var view = MissionItem(context)

                    if (_type == MissionType.All) {
                        view.setActionType(1)
                    }
                    view.updateParams(filterList[position])
                    view.listener = listener

                    return view
                }

                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1
                }

                override fun getCount(): Int {
                    return filterList.size
                }
            }

            listView.setAdapter(adapter)
        }else {
            adapter?.notifyDataSetChanged()
        }

    }
}
