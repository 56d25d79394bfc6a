/*
 * Inflates a row of seven SignupItem cells and stores them in views in the order v1 to v7, so
 * callers can reach each day by index 0 to 6.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.melmetra.sdd.R

class SignupCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    var views = ArrayList<SignupItem>()

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_singup_cell, this, true)
        // Each lookup is assigned to a non-null SignupItem, so a missing id or a view of another
        // type fails while the cell is being constructed.
        val v1: SignupItem = view.findViewById(R.id.v1)
        views.add(v1)
        val v2: SignupItem = view.findViewById(R.id.v2)
        views.add(v2)
        val v3: SignupItem = view.findViewById(R.id.v3)
        views.add(v3)
        val v4: SignupItem = view.findViewById(R.id.v4)
        views.add(v4)
        val v5: SignupItem = view.findViewById(R.id.v5)
        views.add(v5)
        val v6: SignupItem = view.findViewById(R.id.v6)
        views.add(v6)
        val v7: SignupItem = view.findViewById(R.id.v7)
        views.add(v7)
    }
}
