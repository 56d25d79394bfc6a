/*
 * Shows the user's wallet and team figures: onCreate binds the value views, then loadWalletInfo
 * starts two independent requests whose results arrive on the main thread and are written into
 * those views by updateUserWallet and updateTeamInfo. A loading indicator is shown once before
 * both requests, and each request's success or error callback dismisses it. Errors are printed and
 * shown as a short toast.
 */
package com.melmetra.sdd

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.melmetra.sdd.Entity.PayWallet
import com.melmetra.sdd.Entity.Team
import com.melmetra.sdd.Network.KQHttpRequester

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class WalletActivity : SDDActivity() {
    /**
     * Each view field is lateinit and assigned in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var candiesCoupleValueTextView: TextView
    lateinit var coupleValueTextView: TextView
    lateinit var dreamValueTextView: TextView
    lateinit var healthValueTextView: TextView
    lateinit var sweetValueTextView: TextView
    lateinit var teamValueTextView: TextView
    lateinit var vipLevelValueTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        sweetValueTextView = findViewById(R.id.sweet_value)
        dreamValueTextView = findViewById(R.id.dream_value)
        healthValueTextView = findViewById(R.id.health_value)
        vipLevelValueTextView = findViewById(R.id.vip_level_value)
        coupleValueTextView = findViewById(R.id.yh_value)
        teamValueTextView = findViewById(R.id.team_value)
        candiesCoupleValueTextView = findViewById(R.id.sweet_couple_value)
        // The back icon just finishes the activity, returning to whatever started it.
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // Loading starts only after every view is bound, since the callbacks write into them.
        this.loadWalletInfo()
    }

    /**
     * Both requests run on the IO scheduler and report on the main thread, so the callbacks may
     * touch views directly; the two finish in no fixed order.
     */
    fun loadWalletInfo() {
        this.showLoading()
        KQHttpRequester.getInstance().loadUserWallet().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<PayWallet> {
                    override fun onSubscribe(d: Disposable?) {

                    }

                    override fun onSuccess(wallet: PayWallet?) {
                        // A null wallet leaves the views showing their previous text, but loading
                        // is still dismissed.
                        if (wallet != null) {
                            this@WalletActivity.updateUserWallet(wallet)
                        }
                        this@WalletActivity.dismissLoading()
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(this@WalletActivity.baseContext, e.message, Toast.LENGTH_SHORT).show()
                        this@WalletActivity.dismissLoading()
                    }
                })
        // Started right after the wallet request without waiting for it, so the team figure can
        // arrive before or after the wallet figures.
        KQHttpRequester.getInstance().fetchUserTeam().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<Team> {
                    override fun onSubscribe(d: Disposable?) {

                    }

                    override fun onSuccess(team: Team?) {
                        if (team != null) {
                            this@WalletActivity.updateTeamInfo(team)
                        }
                        this@WalletActivity.dismissLoading()
                    }

                    override fun onError(e: Throwable?) {
                        e!!.printStackTrace()
                        Toast.makeText(this@WalletActivity.baseContext, e.message, Toast.LENGTH_SHORT).show()
                        this@WalletActivity.dismissLoading()
                    }
                })
    }

    fun updateUserWallet(wallet: PayWallet) {
        // coin and coupon are assigned as they are, while the other fields are converted with
        // toString before display.
        this.sweetValueTextView.text = wallet.coin
        this.dreamValueTextView.text = wallet.activeValue.toString()
        this.healthValueTextView.text = wallet.contribute.toString()
        this.vipLevelValueTextView.text = wallet.level.toString()
        this.coupleValueTextView.text = wallet.coupon
    }

    fun updateTeamInfo(team: Team) {
        this.teamValueTextView.text = team.teamActive.toString()
    }
}
