package com.melmetra.sdd.View

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import com.melmetra.sdd.R

/**
 * A loading dialog: an icon above a line of text.
 */
class LoadingBuilder(activity: Activity) {
    private val dialog = Dialog(activity)
    private val iconImageView: ImageView
    private val textView: TextView

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null)
        iconImageView = view.findViewById(R.id.icon)
        textView = view.findViewById(R.id.text)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
    }

    fun setIcon(resId: Int) {
        iconImageView.setImageResource(resId)
    }

    fun setText(text: String) {
        textView.text = text
    }

    /**
     * Whether a touch outside the dialog closes it.
     */
    fun setOutsideTouchable(touchable: Boolean) {
        dialog.setCanceledOnTouchOutside(touchable)
    }

    /**
     * Whether the back key closes the dialog.
     */
    fun setBackTouchable(touchable: Boolean) {
        dialog.setCancelable(touchable)
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
