/*
 * Builds the user's profile screen: a header with avatar, nickname, ID and three wallet figures,
 * four icon buttons, and a four-row list that opens other screens. After the views are bound,
 * loadUserInfo fills the header from the cached UserService user and then refreshes it from three
 * background requests whose replies come back on the main thread. The wallet and certification
 * replies also write into list rows 0 and 2. The fragment reloads whenever it resumes or is
 * unhidden. The share button opens the system chooser and reports the share to the server at the
 * same time.
 */
package com.melmetra.sdd

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.CertCheck
import com.melmetra.sdd.Entity.PayWallet
import com.melmetra.sdd.Entity.Share
import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Network.KQHttpRequester
import com.melmetra.sdd.Service.UserService
import com.melmetra.sdd.Utils.KQUtils
import com.melmetra.sdd.Utils.StringUtils
import com.melmetra.sdd.View.MineItem

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class MineFragment : Fragment() {
    lateinit var shareView: ImageView
    lateinit var signupView: ImageView
    lateinit var settingView: ImageView
    lateinit var walletView: ImageView

    lateinit var avatarImageView: ImageView
    lateinit var nicknameTextView: TextView
    lateinit var idTextView: TextView
    lateinit var levelTextView: TextView
    lateinit var dreamTextView: TextView
    lateinit var healthTextView: TextView

    lateinit var listView: ListView

    /**
     * Parallel to titles: index i of both arrays forms row i, and the same index decides the click
     * target and which extra text view a row shows, so all four must be kept in the same order.
     */
    val images: Array<Int> = arrayOf(R.mipmap.sweet1, R.mipmap.my_team, R.mipmap.id_auth, R.mipmap.feedback)
    val titles: Array<String> = arrayOf("糖果", "我的团队", "身份认证", "问题反馈")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_mine, container, false)

        shareView = view.findViewById(R.id.share)
        signupView = view.findViewById(R.id.signup)
        settingView = view.findViewById(R.id.setting)
        walletView = view.findViewById(R.id.wallet)
        avatarImageView = view.findViewById(R.id.avatar)
        nicknameTextView = view.findViewById(R.id.nickname)
        idTextView = view.findViewById(R.id.idlabel)
        levelTextView = view.findViewById(R.id.level)
        dreamTextView = view.findViewById(R.id.dream)
        healthTextView = view.findViewById(R.id.health)

        listView = view.findViewById(R.id.listView)

        // The base context is captured once for building rows; the !! throws if the fragment is
        // not attached to an activity when its view is created.
        val ctx = activity!!.baseContext
        listView.adapter = object : BaseAdapter() {
            override fun getCount(): Int = titles.size

            override fun getItem(position: Int): Any = position
            override fun getItemId(position: Int): Long = 1

            // A fresh MineItem is built on every call and the recycled view is ignored. Only row 0
            // shows its subtitle, which the wallet coin fills, and only row 2 shows its status,
            // which the certification text fills.
            override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
                val mineItem = MineItem(ctx)
                mineItem.imageView.setImageResource(images[position])
                mineItem.titleTextView.text = titles[position]
                if(position == 0){
                    mineItem.subTitleTextView.visibility = View.VISIBLE
                }else if(position == 2){
                    mineItem.statusTextView.visibility = View.VISIBLE
                }
                return mineItem
            }
        }

        // Positions map one-to-one to the rows in titles; any other position falls through the
        // when and does nothing.
        listView.setOnItemClickListener{ listView, itemView, position, id ->

            when(position){
                0-> sweetAction()
                1-> myTeamAction()
                2-> idAuthAction()
                3-> feedbackAction()

            }
        }

        setEvent()

        loadUserInfo()

        // setVmPolicy replaces the process-wide StrictMode VM policy, not just this fragment's.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        return view
    }

    /**
     * Shows the loading indicator, then fires three independent requests. Each success or failure
     * dismisses it, so dismissLoading can run several times per load. With no stored current user,
     * it is dismissed at once. This runs from onCreateView and again from onResume, so a first
     * display loads twice. Replies that arrive once the fragment has left its activity are dropped.
     */
    public fun loadUserInfo() {

        val act = activity as SDDActivity
        act.showLoading()

        var u = UserService.curUser
        if(u != null) {
            // Drawing the cached user first gives the header content before the network answers;
            // updateBaseUser also dismisses the loading indicator, so with a cached user it
            // disappears right after it was shown.
            updateBaseUser(u)

            KQHttpRequester.getInstance().fetchUser()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<User> {
                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            // The safe cast returns early once the fragment has left its activity,
                            // so no toast is shown and no view is touched after detachment.
                            val act = activity as? SDDActivity ?: return
                            val text = e.message
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                            act.dismissLoading()
                        }

                        // A null user, or a reply after detachment, is ignored and leaves the
                        // indicator to the other replies.
                        override fun onSuccess(user: User?) {
                            if (user != null && activity != null) {
                                updateBaseUser(user)
                            }
                        }

                    })

            KQHttpRequester.getInstance().loadUserWallet()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<PayWallet> {
                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            val act = activity as? SDDActivity ?: return
                            val text = e.message
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                            act.dismissLoading()
                        }

                        override fun onSuccess(wallet: PayWallet?) {
                            if (wallet != null && activity != null) {
                                updateUserWallet(wallet)
                            }
                        }

                    })

            KQHttpRequester.getInstance().fetchCertCheck()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<CertCheck> {
                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            val act = activity as? SDDActivity ?: return
                            val text = e.message
                            // Unlike the other two error handlers, this one skips the toast when
                            // the error has no message but still dismisses the indicator.
                            if (text != null) {
                                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                            }
                            act.dismissLoading()
                        }

                        override fun onSuccess(cert: CertCheck?) {
                            if (cert != null && activity != null) {
                                updateCertInfo(cert)
                            }
                        }

                    })
        } else act.dismissLoading()
    }

    /**
     * Fills the header from a user object. An empty avatar leaves the current image in place
     * instead of clearing it. The hard cast requires the fragment to be attached; the network
     * callers check activity first.
     */
    fun updateBaseUser(user: User){
        if(!StringUtils.isEmpty(user.avatar)){
            setAvatar(user.avatar)
        }
        nicknameTextView.text = user.nickname

        // For example, an id of 42 is shown as "ID: 42".
        idTextView.text = "ID: " + user.id.toString()
        val act = activity as SDDActivity
        act.dismissLoading()
    }

    fun updateUserWallet(wallet: PayWallet){
        // Level and contribute are converted with toString, while activeValue is assigned as it
        // is.
        levelTextView.text = wallet.level.toString()
        dreamTextView.text = wallet.activeValue
        healthTextView.text = wallet.contribute.toString()

        // getChildAt counts the list's current child views, so this relies on row 0 being the
        // first child, and skips the row while it is not laid out. The cast relies on every row
        // being a MineItem.
        val mineItem0 = listView.getChildAt(0) as MineItem?
        mineItem0?.subTitleTextView?.text = wallet.coin

        val act = activity as SDDActivity
        act.dismissLoading()
    }

    /**
     * Puts the certification status into the status view of the third list row, which only row 2
     * makes visible. Like the wallet update, it relies on child index 2 being row 2 and does
     * nothing while that row is not laid out.
     */
    fun updateCertInfo(cert: CertCheck){
        val mineItem2 = listView.getChildAt(2) as MineItem?
        mineItem2?.statusTextView?.text = cert.statusText

        val act = activity as SDDActivity
        act.dismissLoading()
    }

    public fun setAvatar(avatar: String) {
        // Loading the image is handed to KQUtils with the fragment's context.
        KQUtils.setImage(avatar, avatarImageView, context)
    }

    /**
     * Wires the four header icons. Three of them open an activity, and the null-safe call skips
     * the launch if the fragment is detached at click time. Share goes through shareAction
     * instead.
     */
    fun setEvent() {
        walletView.setOnClickListener{
            val intent = Intent(activity, WalletActivity::class.java)
            activity?.startActivity(intent)
        }

        settingView.setOnClickListener {
            val intent = Intent(activity, SettingActivity::class.java)
            activity?.startActivity(intent)
        }

        signupView.setOnClickListener {
            val intent = Intent(activity, SignupActivity::class.java)
            activity?.startActivity(intent)
        }

        shareView.setOnClickListener {
            shareAction()
        }
    }

    /**
     * The chooser opens first, and the server report is sent whether or not the user completes a
     * share. The header's contribute figure is replaced only when the reply says some contribution
     * was added.
     */
    fun shareAction() {
        systemShare()

        KQHttpRequester.getInstance().share("微信")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<Share> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onSuccess(share: Share?) {
                        // An addContribute of 0 means nothing was gained, so the displayed value
                        // is left unchanged.
                        if(share != null && share.addContribute != 0){
                            healthTextView.text = share.contribute.toString()
                        }
                    }

                })
    }

    /**
     * Writes the bitmap under the external storage root in a fixed subfolder, named picName plus
     * ".jpg". Missing parent folders are created first. It returns a file Uri on success, or null
     * when opening or writing the file throws an IOException.
     */
    private fun saveBitmap(bm: Bitmap, picName: String): Uri? {
        try {
            val filename = Environment.getExternalStorageDirectory().absolutePath + "/renji/" + picName + ".jpg"
            val f = File(filename)
            if (!f.exists()) {
                f.parentFile.mkdirs()
                f.createNewFile()
            }
            val out = FileOutputStream(f)
            // The quality argument has no effect on PNG output, which is lossless.
            bm.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            out.close()
            return Uri.fromFile(f)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    // 根据名字得到Bitmap
    private fun getImageFromAssetsFile(fileName: String): Bitmap? {
        var image: Bitmap? = null
        val am = resources.assets
        try {
            val `is` = am.open(fileName)
            image = BitmapFactory.decodeStream(`is`)
            // The stream is closed only on the success path, because an exception from open or
            // decode jumps straight to the catch.
            `is`.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return image
    }

    /**
     * Sends a plain-text title and link through a chooser. Fragment.startActivity requires the
     * fragment to be attached to its activity.
     */
    fun systemShare() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"; // 纯文本
        intent.putExtra(Intent.EXTRA_TITLE, "睡多多-一款睡觉也能赚钱的应用")
        intent.putExtra(Intent.EXTRA_TEXT, "https://download.example/app")
        startActivity(Intent.createChooser(intent, "分享"))
    }

    fun sweetAction(){
        val intent = Intent(activity, CandiesActivity::class.java)
        activity?.startActivity(intent)
    }

    fun myTeamAction(){
        val intent = Intent(activity, MyTeamActivity::class.java)
        activity?.startActivity(intent)
    }

    fun idAuthAction(){
        val intent = Intent(activity, IdentityInfoActivity::class.java)
        activity?.startActivity(intent)
    }

    fun feedbackAction(){
        val intent = Intent(activity, FeedbackHistoryActivity::class.java)
        activity?.startActivity(intent)
    }

    /**
     * Refreshes the data every time the screen returns to the foreground, including its first
     * display.
     */
    override fun onResume() {
        super.onResume()
        loadUserInfo()
    }

    /**
     * Showing or hiding the fragment through a transaction does not trigger onResume, so becoming
     * visible again is handled here instead.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            loadUserInfo()
        }
    }
}
