/*
 * Inflates a row with a title and a subtitle and exposes both TextViews for callers to fill, since
 * the class has no binding method of its own.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.melmetra.sdd.R

class CollageAudioItem(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    var titleTextView: TextView
    var subTextView: TextView

    init {
        var view = LayoutInflater.from(context).inflate(R.layout.view_collage_audio, this, true)
        titleTextView = view.findViewById(R.id.title)
        subTextView = view.findViewById(R.id.subTitle)

    }
}
