/*
 * Inflates a member row showing an avatar, nickname, ID, team count and team dream value. Two
 * separate calls fill it: updateUserInfo sets the user fields and updateTeam sets the team fields,
 * in either order. The team block starts invisible, and neither method changes that, so callers
 * must show it through teamLayout.
 */
package com.melmetra.sdd.View

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.melmetra.sdd.Entity.Team
import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.R
import com.melmetra.sdd.Utils.StringUtils

class ClubMemberItem(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    var avatarImageView: RoundImageView
    var nicknameTextView: TextView
    var idTextView: TextView
    var dreamTextView: TextView
    var teamLayout: RelativeLayout
    var teamCountTextView: TextView


    init {
        var view = LayoutInflater.from(context).inflate(R.layout.view_club_member, this, true)
        avatarImageView = view.findViewById(R.id.avatar)
        nicknameTextView = view.findViewById(R.id.nickname)
        idTextView = view.findViewById(R.id.idlabel)
        dreamTextView = view.findViewById(R.id.dream)
        teamLayout = view.findViewById(R.id.team_layout)
        teamCountTextView = view.findViewById(R.id.team_count)
        // INVISIBLE rather than GONE keeps the team block's space in the layout while it is
        // hidden.
        teamLayout.visibility = View.INVISIBLE
    }

    fun updateUserInfo(user: User) {
        if (!StringUtils.isEmpty(user.avatar))
            Glide.with(context).load(user.avatar).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).fitCenter()
                    .into(avatarImageView)
        // An empty nickname leaves the previous text in place, while the ID line is always
        // rewritten.
        if (!StringUtils.isEmpty(user.nickname))
            nicknameTextView.text = user.nickname
        idTextView.text = "ID: " + user.id
    }

    fun updateTeam(team: Team){
        // termCount is converted to text explicitly, because passing an Int to setText would be
        // read as a string resource ID.
        teamCountTextView.text = team.termCount.toString()
        dreamTextView.text = "团队美梦度 " + team.teamActive
    }


}
