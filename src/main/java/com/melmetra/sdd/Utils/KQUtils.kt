/*
 * Loads a remote image into an ImageView through Glide, using the launcher icon as placeholder and
 * error image.
 */
package com.melmetra.sdd.Utils

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.melmetra.sdd.R

object KQUtils {

    fun setImage(img: String, imgView: ImageView, context: Context?) {
        // When StringUtils.isEmpty reports the string empty, it returns before Glide, so the view
        // keeps its current image.
        if (StringUtils.isEmpty(img)) {
            return
        }
        Glide.with(context).load(img).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).fitCenter()
                .into(imgView)
    }
}
