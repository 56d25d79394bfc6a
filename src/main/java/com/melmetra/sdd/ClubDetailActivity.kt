/*
 * Shows one club's details and lets the user join it, quit it or dissolve it, depending on how the
 * screen was opened and who the user is. With detailType 2 the club comes from the intent;
 * otherwise the user's clubs are fetched from the server and the first is used. Both paths end in
 * updateParams, which fills the views and sets type, the code the done button dispatches on. Each
 * request runs on the io scheduler, reports on the main thread, is bracketed by the loading
 * indicator and is added to disposables, which onDestroy clears.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.DrawableRequestBuilder
import com.bumptech.glide.Glide
import com.melmetra.sdd.Entity.Club
import com.melmetra.sdd.Entity.GroupUser
import com.melmetra.sdd.Local.LocalDao
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Utils.DateUtils
import com.melmetra.sdd.Utils.StringUtils
import com.melmetra.sdd.View.RoundImageView

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ClubDetailActivity : SDDActivity() {
    var ClubDetailActivityClub = "ClubDetailActivityClub"
    /**
     * 1 means show the user's own club, fetched from the server; 2 means show the club passed in
     * the intent. Any other value sets the "my community" title like 1 but skips the fetch, so
     * updateParams returns at once on the empty club.
     */
    var detailType = 1

    lateinit var coverImageView: RoundImageView
    lateinit var clubNameTextView: TextView
    lateinit var pCountTextView: TextView
    lateinit var createrTextView: TextView
    lateinit var dreamTextView: TextView
    lateinit var createTimeTextView: TextView
    lateinit var memeberListView: RelativeLayout
    lateinit var introTextView:TextView

    lateinit var doneButton: Button

    /**
     * Starts as an empty Club, so the click handlers below can test id and peopleNumber before any
     * data has arrived.
     */
    var club = Club()

    /**
     * Stays 1 until updateParams sets it: 2 for the creator (dissolve), 3 for another member
     * (quit), -1 for a club opened from the intent (join). While it is 1, none of the button
     * branches run.
     */
    var type = 1
    // Requests still running when the screen is destroyed are disposed with it.
    val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_club_detail)
        coverImageView = findViewById(R.id.cover)
        clubNameTextView = findViewById(R.id.club_title)

        pCountTextView = findViewById(R.id.pCount)
        dreamTextView = findViewById(R.id.dream)
        createrTextView = findViewById(R.id.create)
        createTimeTextView = findViewById(R.id.create_time)
        memeberListView = findViewById(R.id.member_list)

        introTextView = findViewById(R.id.intro_content)

        doneButton = findViewById(R.id.done)
        // Clicks are ignored until a club with a nonzero id has been loaded, for example when the
        // user has no club.
        doneButton.setOnClickListener {
            if (club.id == null || club.id == 0) {
                return@setOnClickListener
            }
            if (type == 2) {
                delClub()
            }
            if (type == 3) {
                quitClub()
            }
            if (type == -1) {
                joinClub()
            }
        }

        // The member list only opens once the club reports a nonzero head count. It receives the
        // club id under the "clubId" extra.
        memeberListView.setOnClickListener {
            if (club.peopleNumber == null || club.peopleNumber == 0) {
                return@setOnClickListener
            }
            val intent = Intent(this, ClubMemberActivity::class.java)
            intent.putExtra("clubId", club.id!!)
            this.startActivity(intent)
        }

        // A missing extra defaults to 1, the own-club path.
        detailType = intent.getIntExtra("detailType", 1)
        if (detailType == 2) {
            club = intent.getSerializableExtra("ClubDetailActivityClub") as Club
        }else{
            clubNameTextView.text = "我的社区"
        }

        // Every path below ends in dismissLoading: success or error of loadMyClub, and each exit
        // of updateParams.
        showLoading()

        val backView = findViewById<ImageView>(R.id.back)
        backView.setOnClickListener {
            finish()
        }

        if (detailType == 1) {
            loadMyClub()
        } else {
            updateParams()
        }
    }

    /**
     * On success it shows the server's message string and closes the screen. On error the screen
     * stays open and shows the error message.
     */
    fun quitClub(){
        showLoading()
        KQHttpRequester.getInstance().quitClub(club.id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<String> {
                    override fun onSuccess(str: String?) {
                        Toast.makeText(baseContext, str!!, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                        finish()
                    }

                    // Registering the subscription lets onDestroy cancel the request if the screen
                    // goes away first.
                    override fun onSubscribe(d: Disposable?) {
                        disposables.add(d!!)
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }
                })
    }

    /**
     * Same flow as quitClub, but calls the delete endpoint. It is reached only when the current
     * user is the club's creator.
     */
    fun delClub(){
        showLoading()
        KQHttpRequester.getInstance().deleteClub(club.id)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<String> {
                    override fun onSuccess(str: String?) {
                        Toast.makeText(baseContext, str!!, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                        finish()
                    }

                    override fun onSubscribe(d: Disposable?) {
                        disposables.add(d!!)
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }
                })
    }

    /**
     * Only the first club in the returned list is shown. An empty list shows the "not in any
     * group" toast and leaves club empty, so the done button stays inert.
     */
    fun loadMyClub() {
        KQHttpRequester.getInstance().myClub()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Club>> {
                    override fun onSuccess(clubs: List<Club>?) {
                        dismissLoading()
                        if (clubs!!.size < 1) {
                            Toast.makeText(baseContext, "您还未加入任何群!", Toast.LENGTH_SHORT).show()
                            return
                        }
                        club = clubs[0]
                        updateParams()
                    }

                    override fun onSubscribe(d: Disposable?) {
                        disposables.add(d!!)
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }
                })
    }

    /**
     * A null id ends here with only the loading indicator dismissed, so the views keep their
     * layout defaults.
     */
    fun updateParams() {
        if (club.id == null){
            dismissLoading()
            return
        }
        var user = LocalDao.getInstance(this.baseContext).loadUser()
        // A club from the intent is always offered for joining, whatever the user's membership.
        // Otherwise the stored user's id decides: with user id 7, a creatorId of 7 gives type 2
        // (dissolve), while 8 gives type 3 (quit).
        if (detailType == 2) {
            doneButton.text = "申请加入"
            type = -1
        } else {

            if (user.id!! == club.creatorId) {
                type = 2
                doneButton.text = "解散群"
            } else {
                doneButton.text = "退出"
                type = 3
            }
        }
        // Glide shows the launcher icon while the avatar loads and keeps it if the load fails.
        if (!StringUtils.isEmpty(club.avatar)) {
            val builder: DrawableRequestBuilder<String> = Glide.with(baseContext).load(club.avatar)
                    .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)
                    .fitCenter()
            builder.into(coverImageView)
        }

        if (!StringUtils.isEmpty(club.name)) {
            clubNameTextView.text = club.name
        }

        if (club.peopleNumber != null) {
            pCountTextView.text = club.peopleNumber.toString()
        }

        // Shows the club total, not the per-member value: a dreamValue of 5 with 12 members
        // displays 60, and no count counts as an empty club.
        if (club.dreamValue != null) {
            // Shows the club total, not the per-member value: a dreamValue of 5 with 12 members
            // displays 60, and no count counts as an empty club.
            dreamTextView.text = (club.dreamValue * (club.peopleNumber ?: 0)).toString()
        }

        // Shows the raw creator id, not a name.
        if (!StringUtils.isEmpty(club.creatorId.toString())) {
            createrTextView.text = club.creatorId.toString()
        }

        if (!StringUtils.isEmpty(club.createAt.toString())) {
            createTimeTextView.text = DateUtils.format(club.createAt)
        }

        if (!StringUtils.isEmpty(club.brief.toString())) {
            introTextView.text = club.brief.toString()
        }

        dismissLoading()
    }

    /**
     * The id is sent as a string. On success it only shows a toast and stays on the screen, with
     * type still -1.
     */
    fun joinClub() {
        showLoading()
        KQHttpRequester.getInstance().joinClub(club.id!!.toString())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<GroupUser> {
                    override fun onSuccess(groupUser: GroupUser?) {

                        Toast.makeText(baseContext, "申请加入成功", Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable?) {
                        disposables.add(d!!)
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(baseContext, e.message, Toast.LENGTH_SHORT).show()
                        dismissLoading()
                    }
                })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes every request still pending, so no callback runs against the destroyed
        // activity.
        disposables.clear()
    }
}
