/*
 * A list-row view that shows one Task's title, costs, reward and status, and offers one action
 * button. The owner may call setActionType before updateParams, because updateParams only works
 * out the status when _type is not 1. A row whose _type is still -1 either shows a status label or
 * switches itself to the start action. Pressing the button in type 0 asks the server to start the
 * user's task and updates the row in place; any other type hands the row and task id to the
 * listener.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.Task
import com.melmetra.sdd.Entity.TaskUser
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.R

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MissionItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    lateinit var nameTextView : TextView
    lateinit var needTextView : TextView
    lateinit var awardTextView : TextView
    lateinit var needSleepTextView : TextView
    lateinit var dreamTextView : TextView
    lateinit var statusTextView : TextView
    lateinit var actionButton : Button

    var _task: Task? = null;
    var listener: MissionItemDidClickInterface? = null

    //0 启动；1 兑换
    var _type: Int = -1


    /**
     * The layout is inflated with attachToRoot true, so the lookups below search this layout's
     * children. The button starts INVISIBLE, still taking space, until setActionType picks an
     * action.
     */
    init {

        var view = LayoutInflater.from(context).inflate(R.layout.view_mission_item,this,true)

        nameTextView = view.findViewById(R.id.title)
        needTextView = view.findViewById(R.id.need)
        awardTextView = view.findViewById(R.id.award)
        needSleepTextView = view.findViewById(R.id.need_sleep)
        dreamTextView = view.findViewById(R.id.dream)
        statusTextView = view.findViewById(R.id.status)
        actionButton = view.findViewById(R.id.action_btn)

        actionButton.setOnClickListener {
            clickAction()
        }
        actionButton.visibility = View.INVISIBLE
    }

    /**
     * Values other than 0 or 1 return at once, leaving _type and visibility unchanged. A valid
     * type hides the status label and shows the button, labelled 兑换 for 1 and 启动 for 0.
     */
    fun setActionType(t: Int) {
        if (t != 0 && t != 1) {
            return
        }
        _type = t
        var tip = if (_type == 1) "兑换" else "启动"

        actionButton.setText(tip)
        statusTextView.visibility = View.INVISIBLE
        actionButton.visibility = View.VISIBLE
    }

    /**
     * Any _type other than 0, including the initial -1, takes the listener branch. With no
     * listener set, the safe call skips the whole call, including the _task lookup.
     */
    fun clickAction() {
        if (_type == 0) {
            taskStart()
        } else {
            listener?.missionItemClick(this, _task!!.id)
        }
    }

     /**
      * Needs a non-null taskUserId. It is turned into a string before the request. On success
      * the button is removed (GONE) and the row shows "进行中...".
      */
     fun taskStart() {

         // The request runs on the IO scheduler and the result is delivered on the main thread,
         // which the view updates below need. The returned TaskUser is not read; success alone
         // switches the row.
         KQHttpRequester.getInstance().taskStart(_task!!.taskUserId!!.toString()).subscribeOn(Schedulers.io()).observeOn(
             AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<TaskUser> {
             override fun onSubscribe(d: Disposable) {

             }

             override fun onSuccess(t: TaskUser) {
                 actionButton.visibility = View.GONE
                 statusTextView.visibility = View.VISIBLE
                 statusTextView.setText("进行中...")
             }

             // A failure leaves the button visible, so it can be pressed again.
             override fun onError(e: Throwable) {
                 e.printStackTrace()
                 Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
             }
         })
    }

    /**
     * A missing showSleepDuration shows as 480 minutes: validDay 7 with showSleepDuration null
     * reads 期限/每日睡眠时间:7天/480分钟.
     */
    public fun updateParams(task: Task) {
        _task = task

        nameTextView.text = task.title
        needSleepTextView.setText("期限/每日睡眠时间:" + task.validDay +  "天/"+ (task.showSleepDuration ?: 480) +"分钟")
        needTextView.setText("藏宝图兑换所需:" + task.priceCoin +  "枚糖果")
        awardTextView.setText("完成任务获得糖果奖励:" + task.coinValue + "枚")
        dreamTextView.setText("美梦度:" + task.activeValue)

        // Status is only worked out outside type 1. Later checks overwrite earlier text, so
        // expiration beats done and done beats running: isRunning 1 with isDone 1 shows 已完成.... A
        // task with none of the three flags set gets the start button instead.
        if (_type != 1) {
            if (task.isRunning == 1 || task.isDone == 1 || task.isExpiration == 1) {
                statusTextView.setText("进行中...")

                if (task.isDone == 1) {
                    statusTextView.setText("已完成...")
                }

                if (task.isExpiration == 1) {
                    statusTextView.setText("已过期...")
                }
            } else {
                //启动
                setActionType(0)
            }
        }
    }

}
