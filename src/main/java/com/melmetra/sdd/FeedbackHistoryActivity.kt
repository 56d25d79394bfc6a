/*
 * Shows the user's submitted feedback entries in a list that is fetched again from the server each
 * time the screen resumes. onResume calls loadFeedbacks, which runs the request on an IO thread,
 * handles the result on the main thread and keeps a loading indicator up until the request ends.
 * updateFeedbacks stores the result in feedbackList, which the adapter reads for its row count and
 * row contents. The adapter is built on the first result, and later results only notify it. The
 * done button opens FeedbackActivity to write a new entry, and the back image closes the screen.
 */
package com.melmetra.sdd

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.FeedBack
import com.melmetra.sdd.Network.KQHttpRequester
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FeedbackHistoryActivity : SDDActivity() {

    lateinit var backView: ImageView

    lateinit var listView: ListView

    lateinit var doneButton: Button

    lateinit var refreshLayout: SmartRefreshLayout

    /**
     * Stays null until the first successful load, and updateFeedbacks uses that null to choose
     * between building the adapter and refreshing it.
     */
    var adapter: BaseAdapter? = null

    // Latest list shown by the adapter
    private var feedbackList: List<FeedBack> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_history)

        this.backView = this.findViewById(R.id.back)
        this.backView.setOnClickListener (object: View.OnClickListener {
            override fun onClick(p0: View?) {
                this@FeedbackHistoryActivity.finish()
            }
        })

        this.doneButton = this.findViewById(R.id.done)
        this.doneButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@FeedbackHistoryActivity, FeedbackActivity::class.java)
                startActivity(intent)
            }
        })


        refreshLayout = this.findViewById(R.id.refreshLayout)
        listView = this.findViewById(R.id.listView)
        // Both gestures only end their animations here and send no request, so the list changes
        // only through loadFeedbacks.
        val refreshListener = object :
            OnRefreshLoadmoreListener {
            override fun onRefresh(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishRefresh()
            }

            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishLoadmore()
            }
        }

        refreshLayout.setOnRefreshLoadmoreListener (refreshListener)
    }

    fun loadFeedbacks() {
        // showLoading is paired with dismissLoading in both onSuccess and onError, so the
        // indicator is cleared however the request ends.
        this.showLoading()
        KQHttpRequester.getInstance().fetchFeedbacks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleObserver<List<FeedBack>> {
                override fun onSuccess(fs: List<FeedBack>?) {
                    // A null result skips the update and keeps the previous list on screen, but
                    // the loading indicator is still dismissed below.
                    fs?.let {
                        this@FeedbackHistoryActivity.updateFeedbacks(it)
                    }
                    this@FeedbackHistoryActivity.dismissLoading()
                }

                override fun onSubscribe(d: Disposable?) {
                }

                override fun onError(e: Throwable?) {
                    e!!.printStackTrace()
                    // A failure without a message only prints its stack trace and shows no toast.
                    if (e.message != null) {
                        Toast.makeText(this@FeedbackHistoryActivity, e.message, Toast.LENGTH_SHORT).show()
                    }
                    this@FeedbackHistoryActivity.dismissLoading()
                }
            })
    }

    fun updateFeedbacks(feedbacks: List<FeedBack>) {
        // Assigned before notifying because the adapter reads feedbackList each time it draws, not
        // a copy taken when it was built.
        feedbackList = feedbacks
        if (adapter == null) {
            adapter = object : BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val feedback = feedbackList[position]
                    val cellView = getCellView()
                    val titleView = cellView.findViewById<TextView>(R.id.title)
                    val valueView = cellView.findViewById<TextView>(R.id.value)
                    titleView.setText(feedback.title)
                    // Status 2 gets the first label in the tabBarSelect colour. Every other
                    // status, including unknown values, gets the second label in red.
                    if (feedback.status == 2) {
                        valueView.setText("已解决")
                        valueView.setTextColor(ContextCompat.getColor(this@FeedbackHistoryActivity, R.color.tabBarSelect))
                    } else {
                        valueView.setText("等待中...")
                        valueView.setTextColor(Color.RED)
                    }
                    return cellView
                }

                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1
                }

                override fun getCount(): Int {
                    // The count follows feedbackList, so an empty result leaves the list with no
                    // rows.
                    return feedbackList.size
                }
            }
            listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }

    }


    fun getCellView(): RelativeLayout {
        // Inflated with a null parent and cast to RelativeLayout, so the root of view_candy_record
        // must be a RelativeLayout or the cast throws.
        val view: RelativeLayout = LayoutInflater.from(this).inflate(R.layout.view_candy_record, null) as RelativeLayout
        return view
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate means that returning from FeedbackActivity fetches
        // again, so a newly sent entry shows up.
        this.loadFeedbacks()
    }
}
