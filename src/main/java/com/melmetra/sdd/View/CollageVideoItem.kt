/*
 * Holds one video row for CollageTypeView. The constructor inflates view_collage_video into this
 * layout and keeps its title, subtitle and cover views in fields for callers to fill;
 * CollageTypeView sets only the title.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.melmetra.sdd.R

class CollageVideoItem(context: Context, attrs : AttributeSet? = null) : RelativeLayout(context, attrs) {
    var titleTextView: TextView
    var subTextView: TextView
    var coverImageView: ImageView

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.view_collage_video, this, true)
        titleTextView = contentView.findViewById(R.id.title)
        subTextView = contentView.findViewById(R.id.subTitle)
        coverImageView = contentView.findViewById(R.id.cover)
    }
}
