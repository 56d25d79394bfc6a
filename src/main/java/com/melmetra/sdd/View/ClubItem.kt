/*
 * Inflates a list row that shows one club's avatar, name and a summary line, and binds it from a
 * Club in updateParams. The child views are looked up once in init, so updateParams can be called
 * again to rebind the same row.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.melmetra.sdd.Entity.Club
import com.melmetra.sdd.R
import com.melmetra.sdd.Utils.StringUtils

class ClubItem(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    var imageView: RoundImageView
    var titleTextView: TextView
    var subTextView: TextView

    init {
        // With attachToRoot set to true, the layout is added as a child of this RelativeLayout,
        // and the returned view is this item itself.
        var view = LayoutInflater.from(context).inflate(R.layout.view_club_item, this, true)
        imageView = view.findViewById(R.id.imageView)
        titleTextView = view.findViewById(R.id.title)
        subTextView = view.findViewById(R.id.subTitle)
    }

    fun updateParams(club: Club) {
        titleTextView.text = club.name
        subTextView.text = "人数: " + club.peopleNumber + "  美梦度: " + club.dreamValue
        // When the avatar is empty, no load starts and the image view keeps its previous picture.
        if (!StringUtils.isEmpty(club.avatar))
            Glide.with(context).load(club.avatar).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).fitCenter()
                    .into(imageView)
    }


}
