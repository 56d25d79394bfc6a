/*
 * A row view that inflates its layout into itself and keeps references to the title and subtitle
 * text views. It sets no content, so callers fill titleTextView and subTextView directly.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.melmetra.sdd.R

class NotificationItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): RelativeLayout(context, attrs) {

    lateinit var titleTextView : TextView
    lateinit var subTextView : TextView

    init {
        var view = LayoutInflater.from(context).inflate(R.layout.view_notification_item,this, true)

        titleTextView = view.findViewById(R.id.title)
        subTextView = view.findViewById(R.id.subTitle)
    }
}
