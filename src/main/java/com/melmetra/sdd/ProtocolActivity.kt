/*
 * Shows either a protocol text with a confirm button or a notice from the launching intent, chosen
 * by the showStatus extra. With status 1, the default, the done button returns RESULT_OK with
 * protocol_result set to true. With status 2, updateNotice fills the title and content from the
 * Notice extra and hides the button.
 */
package com.melmetra.sdd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.melmetra.sdd.Entity.Notice

class ProtocolActivity : SDDActivity() {
    lateinit var contentTextView: TextView
    lateinit var backView: ImageView
    lateinit var titleTextView: TextView
    lateinit var doneButton: Button

    public var showStatus: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_protocol)
        showStatus = intent.getIntExtra("showStatus", 1)
        contentTextView = findViewById(R.id.content)
        backView = findViewById(R.id.back)
        titleTextView = findViewById(R.id.title)
        doneButton = findViewById(R.id.done)

        // Back finishes without setResult, so the caller gets RESULT_CANCELED and no
        // protocol_result.
        backView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Only status 2 reads the notice; the cast throws if the extra is absent or is not a
        // Notice.
        if(showStatus == 2){
            val notice = intent.getSerializableExtra("notice") as  Notice
            updateNotice(notice)
        }

        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent()
                intent.putExtra("protocol_result",  true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

    }


    /**
     * A null title or content leaves that view's existing text unchanged.
     */
    fun updateNotice(notice: Notice){
        if(notice.title != null){
            titleTextView.text = notice.title
        }

        if(notice.content != null){
            contentTextView.text = notice.content
        }

        // INVISIBLE hides the button but keeps its space in the layout.
        doneButton.visibility = View.INVISIBLE
    }


}
