/*
 * Shows a candy record list inside a pull-to-refresh layout whose rows are built from their
 * position alone, with no fetched data. onCreate sets up the back button and refresh callbacks and
 * then calls updateData, which creates the adapter on first use and afterwards only notifies it.
 * Refresh and load-more end their animations immediately without changing the list.
 */
package com.melmetra.sdd

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener

class CandyRecordActivity : SDDActivity() {

    lateinit var backView: ImageView
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var listView: ListView

    /**
     * Null until the first updateData call; after that the same adapter is reused and only
     * notified.
     */
    var adapter: BaseAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_candy_record)

        backView = findViewById(R.id.back)
        backView.setOnClickListener { finish() }

        refreshLayout = findViewById(R.id.refreshLayout)
        listView = findViewById(R.id.listView)

        refreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            // Both callbacks finish right away, so the gesture just ends its animation.
            override fun onLoadmore(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishLoadmore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout?) {
                refreshlayout?.finishRefresh()
            }
        })
        updateData()

    }

    fun updateData() {
        if (adapter == null) {
            adapter = object : BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // A new cell is inflated for each row and convertView is not used.
                    val cellView = getCellView()

                    val titleView = cellView.findViewById<TextView>(R.id.title)
                    val valueView = cellView.findViewById<TextView>(R.id.value)

                    // Even rows become red deductions and odd rows plain amounts: position 4 shows
                    // "- 4" in red, position 3 shows "3" in the tabBarSelect color.
                    if (position % 2 == 0) {
                        titleView.text = "置换"
                        valueView.text = "- $position"
                        valueView.setTextColor(Color.RED)
                    } else {
                        titleView.text = "兑换"
                        valueView.text = "$position"
                        valueView.setTextColor(ContextCompat.getColor(this@CandyRecordActivity, R.color.tabBarSelect))
                    }

                    return cellView
                }

                // The item is the position itself, and the fixed count of 100 limits positions to
                // 0 through 99.
                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return 1
                }

                override fun getCount(): Int {
                    return 100
                }

            }

            listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    fun getCellView(): RelativeLayout {
        val inflater: LayoutInflater  = LayoutInflater.from(this)
        // With a null root the inflated view gets no parent layout params, and the cast requires
        // the layout's root to be a RelativeLayout.
        return inflater.inflate(R.layout.view_candy_record, null)as RelativeLayout
    }

}
