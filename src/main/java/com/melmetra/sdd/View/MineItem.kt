/*
 * Inflates item_mine_cell into this layout and keeps its image and three text views. The subtitle
 * and status start hidden, so a caller has to make them visible to show them.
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

class MineItem constructor (context: Context, attrs: AttributeSet? = null): RelativeLayout(context, attrs) {
    var imageView: ImageView
    var titleTextView: TextView
    var subTitleTextView: TextView
    var statusTextView: TextView

    init {
        val v = LayoutInflater.from(context).inflate(R.layout.item_mine_cell, this, true)
        imageView = v.findViewById(R.id.imageView)
        titleTextView = v.findViewById(R.id.title)
        subTitleTextView = v.findViewById(R.id.subTitle)
        statusTextView = v.findViewById(R.id.status)
        // INVISIBLE keeps the space these views take in the layout, unlike GONE.
        statusTextView.visibility = View.INVISIBLE
        subTitleTextView.visibility = View.INVISIBLE
    }

}
