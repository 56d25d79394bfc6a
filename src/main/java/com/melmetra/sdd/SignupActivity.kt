/*
 * Shows the current month as a calendar grid with sign-in marks, and a button that signs in for
 * today. onCreate fills _data with the grid rows before requesting the sign-in history. That
 * request runs on the io scheduler and delivers on the main thread, where updateData builds the
 * list adapter once. Each row in _data holds up to seven strings: a weekday header row first, then
 * week rows with blank padding before day 1.
 */
package com.melmetra.sdd

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import com.melmetra.sdd.Entity.Signin
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Utils.DateUtils
import com.melmetra.sdd.View.SignupCell
import com.melmetra.sdd.View.SignupItem

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SignupActivity : SDDActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        backView = findViewById(R.id.back)
        backView.setOnClickListener{ finish() }
        signupButton = findViewById(R.id.signup)
        signupButton.setOnClickListener{ signin()}
        listView = findViewById(R.id.listView)
        loadData()
        loadSigninHistory()
    }

    fun loadSigninHistory() {
        showLoading()
        KQHttpRequester.getInstance().signHistory().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<List<Signin>> {
            override fun onSubscribe(d: Disposable?) {

            }

            // A null list skips updateData, but the loading indicator is still dismissed.
            override fun onSuccess(signs: List<Signin>?) {
                if (signs != null) {
                    updateData(signs)
                }
                dismissLoading()
            }

            override fun onError(e: Throwable?) {
                e!!.printStackTrace()
                Toast.makeText(this@SignupActivity, e.message, Toast.LENGTH_SHORT).show()
                dismissLoading()
            }

        })
    }

    fun signin(){
        KQHttpRequester.getInstance().signin().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object: SingleObserver<Signin> {
            override fun onSubscribe(d: Disposable?) {

            }

            override fun onSuccess(signin: Signin?) {
                // The grid is not refreshed here, so the new sign-in mark only shows once history
                // is reloaded.
                signupButton.visibility = View.INVISIBLE
                Toast.makeText(this@SignupActivity, "签到成功", Toast.LENGTH_SHORT).show()
            }

            override fun onError(e: Throwable?) {
                e!!.printStackTrace()
                Toast.makeText(this@SignupActivity, e.message, Toast.LENGTH_SHORT).show()
            }

        })
    }

    var _today       : Int = 0

    fun loadData() {
        val calendar    = Calendar.getInstance()
        // Kept as an Int and later compared as a string against cell values such as "7".
        _today = calendar.get(Calendar.DAY_OF_MONTH)
        val lastday = getCurrentMonthLastDay()
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the header order that
        // starts with 日. If day 1 is a Tuesday (3), the first row is "", "", "1" … "5".
        val firstDay= calendar.get(Calendar.DAY_OF_WEEK)
        Log.v("Signup", "今天是 ${_today} 这个月有 ${lastday} 本月第一天是 ${firstDay}")
        var day  = 1
        val weekItem =           ArrayList<Any>()
        weekItem.add("日")
        weekItem.add("一")
        weekItem.add("二")
        weekItem.add("三")
        weekItem.add("四")
        weekItem.add("五")
        weekItem.add("六")

        // The header sits at index 0, which is why getView applies today and signed marks only for
        // position > 0.
        _data.add(weekItem)
        var isFirst = false
        // For a 30-day month starting on Tuesday, this builds the rows 1–5, 6–12, 13–19, 20–26 and
        // 27–30. The last row holds only four entries.
        do {
            val dayList = ArrayList<String>()
            for (i in 1..7) {
                if (isFirst == false) {
                    if ( i == firstDay) {
                        dayList.add("${day}")
                        day ++
                        isFirst = true
                    } else {
                        dayList.add("")
                    }
                } else {
                    // This break only leaves the inner for loop, so the partial row is still
                    // added. The do-while condition then ends the outer loop.
                    if (day > lastday) {
                        break;
                    }
                    dayList.add("${day}")
                    day ++
                }
            }
            _data.add(dayList)

        } while (day <= lastday)

        Log.v("Signup", "${_data}")
    }

    fun getCurrentMonthLastDay() : Int {
        val ca = Calendar.getInstance()
        ca.set(Calendar.DAY_OF_MONTH, 1)
        // roll does not carry into the month field, so stepping back from day 1 wraps to this
        // month's last day; for a 28-day February this gives 28.
        ca.roll(Calendar.DAY_OF_MONTH, -1)
        return ca.get(Calendar.DAY_OF_MONTH)
    }

    var _data = ArrayList<Any>()
    var _adapter : BaseAdapter? = null

    fun updateData(signs : List<Signin>) {
        // Only the first record is checked for today, so the button hides only if that entry is
        // today's.
        if (signs.isNotEmpty()) {
            if (DateUtils.isNow(signs[0].time)) {
                signupButton.visibility = View.INVISIBLE
            }
        }
        // The adapter captures signs and month from the first call. Later calls only notify it and
        // do not swap in the new list.
        if (_adapter == null ) {
            val formatter = SimpleDateFormat("yyyy-MM")
            val month = formatter.format(Date())
            _adapter = object : BaseAdapter() {
                override fun getCount(): Int {
                     return _data.size
                }

                override fun getItem(p0: Int): Any {
                    return p0
                }

                override fun getItemId(p0: Int): Long {
                    return 0
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // convertView is ignored, so a new cell is built on every call.
                    val cell     : SignupCell = SignupCell(this@SignupActivity)
                    val days   : ArrayList<String> = _data[position] as ArrayList<String>
                    for (i in 0..days.size-1) {
                        val item : SignupItem = cell.views[i]
                        val value : String = days[i]
                        item.setDay(value)
                        if (position > 0) {
                            if (value == _today.toString()) {
                                item.setToday()
                            }
                            var day = value
                            // Zero-pads single digits so "7" becomes "07". The key then matches
                            // only if DateUtils.format returns the same yyyy-MM-dd shape.
                            if (value.length == 1) {
                                day = "0$value"
                            }
                            var signed : Signin? = null
                            for (i in 0..signs.size-1) {
                                val sign = signs[i]
                                val t = DateUtils.format(sign.time)
                                if ( t == "${month}-${day}") {
                                    signed = sign
                                    break
                                }
                            }
                            // Blank padding cells are never marked, even if a key happens to
                            // match.
                            if (signed != null &&  value.length > 0) {
                                item.setSigned()
                            }
                        }
                    }
                    return cell
                }

            }

            listView.adapter = _adapter
        } else {
            _adapter?.notifyDataSetChanged()
        }
    }

    lateinit var backView : ImageView
    lateinit var signupButton: Button
    lateinit var listView : ListView
}
