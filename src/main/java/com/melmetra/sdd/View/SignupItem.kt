/*
 * A single day cell with three display states: a plain day label, a today label and a signed
 * image. After init only the plain label is visible. setDay writes the same text into both labels,
 * and setToday or setSigned switch which of the three views is shown.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.melmetra.sdd.R

class SignupItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    lateinit var alreadyImageView: ImageView
    lateinit var todayText:TextView
    lateinit var tvTextView: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_signup_item, this, true)
        alreadyImageView = view.findViewById(R.id.already)
        tvTextView = view.findViewById(R.id.tv)
        todayText = view.findViewById(R.id.today)
        // INVISIBLE rather than GONE keeps the space of each hidden view, so the cell keeps its
        // size when it changes state.
        alreadyImageView.visibility = View.INVISIBLE
        todayText.visibility = View.INVISIBLE
    }

    /**
     * Both labels get the text, so switching to the today state shows the same day.
     */
    fun setDay(str: String){
        todayText.setText(str)
        tvTextView.setText(str)
    }

    fun setToday(){
        alreadyImageView.visibility = View.INVISIBLE
        todayText.visibility = View.VISIBLE
        tvTextView.visibility = View.INVISIBLE
    }

    /**
     * The signed state hides both labels and leaves only the image visible.
     */
    fun setSigned(){
        alreadyImageView.visibility = View.VISIBLE
        todayText.visibility = View.INVISIBLE
        tvTextView.visibility = View.INVISIBLE
    }
}
