/*
 * Shows one match entry. The constructor inflates view_match into this layout and stores its
 * title, participant count, two time views and cover in fields. updateParams then copies an
 * Activity's fields into the text views, and the cover image is never set here.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.melmetra.sdd.Entity.Activity
import com.melmetra.sdd.R
import com.melmetra.sdd.Utils.DateUtils

class MatchItem(context: Context, attrs : AttributeSet? = null) : RelativeLayout(context, attrs) {
    var titleTextView: TextView
    var pCountTextView : TextView
    var matchTimeTextView: TextView
    var awardTimeTextView: TextView
    var coverImageView: ImageView

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.view_match, this, true)
        titleTextView = contentView.findViewById(R.id.title)
        pCountTextView = contentView.findViewById(R.id.p_count)
        matchTimeTextView = contentView.findViewById(R.id.game_time)
        awardTimeTextView = contentView.findViewById(R.id.award_time)
        coverImageView = contentView.findViewById(R.id.cover)
    }

    /**
     * With a null activity the title text becomes empty and the count shows the word null, because
     * toString on a null receiver returns that string; the possibly null dates are passed to
     * DateUtils.format as they are.
     */
    fun updateParams(activity: Activity?) {
        titleTextView.text = activity?.title
        pCountTextView.text = activity?.userNum.toString()
        matchTimeTextView.text =  "挑战时间: ${DateUtils.format(activity?.startDate)} - ${DateUtils.format(activity?.endDate)}"
        awardTimeTextView.text = "抽奖时间: ${DateUtils.format(activity?.drawTime)}"
    }
}
