/*
 * Inflates the exchange layout and gives its publish button one action: a short toast. No other
 * behaviour is wired.
 */
package com.melmetra.sdd

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

class ExchangeFragment : Fragment() {
    lateinit var publishButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_exchange, container, false)

        // The button reference is kept in a lateinit field that is assigned only here.
        publishButton = view.findViewById<Button>(R.id.publish)
        publishButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The toast uses the fragment's context, which is its host while the fragment is
                // attached.
                Toast.makeText(context, "请先实名认证", Toast.LENGTH_SHORT).show()
            }

        })
        return view
    }
}
